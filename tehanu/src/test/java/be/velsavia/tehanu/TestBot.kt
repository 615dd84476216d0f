/*
 * Builds a Tehanu with three roles, one global admin id, a recording client and one group chat
 * with an admin user. send and click turn texts and button clicks into ChatUpdates and dispatch
 * them. RecordingClient keeps every message sent, field rendered and message redrawn, so tests can
 * assert on them. A text takes two ids from the counter, one for its message and one for its
 * update, while a click takes one.
 */
package be.velsavia.tehanu

import be.velsavia.tehanu.acl.AccessControl
import be.velsavia.tehanu.acl.model.Role
import be.velsavia.tehanu.clients.Client
import be.velsavia.tehanu.clients.UpdateContext
import be.velsavia.tehanu.clients.UpdateDispatcher
import be.velsavia.tehanu.clients.model.Action
import be.velsavia.tehanu.clients.model.Chat
import be.velsavia.tehanu.clients.model.ChatType
import be.velsavia.tehanu.clients.model.User
import be.velsavia.tehanu.config.SecurityConfig
import be.velsavia.tehanu.i18n.MessageSource
import be.velsavia.tehanu.messages.MessageBuilder
import be.velsavia.tehanu.messages.model.ChatUpdate
import be.velsavia.tehanu.messages.model.Message
import be.velsavia.tehanu.messages.model.TextMessage
import be.velsavia.tehanu.messages.model.TextResponse
import be.velsavia.tehanu.store.Memory
import be.velsavia.tehanu.view.ui.Button
import be.velsavia.tehanu.view.ui.Field
import be.velsavia.tehanu.view.ui.Keyboard
import org.joda.time.DateTime
import java.util.UUID

/**
 * A client of the tests' own: it records what it is asked to send.
 */
class RecordingClient(override val serviceProvider: BotServiceProvider) : Client {
    override val name = "test"
    val sent = mutableListOf<MessageBuilder>()
    val rendered = mutableListOf<Field>()
    val renderedIds = mutableListOf<Long>()
    val redrawn = mutableListOf<Long>()
    var started = false
    /**
     * Sent message ids start at 1000 and rise by one per message.
     */
    private var nextId = 1000L

    override fun start() {
        started = true
    }

    override fun sendMessage(message: MessageBuilder): List<Message> {
        sent.add(message)
        // Each sent message comes back as one TextMessage holding its text; a response that is not
        // a TextResponse makes the cast in text throw.
        return listOf(TextMessage(nextId++, DateTime.now(), false, false, text(message), emptyList()))
    }

    override fun editMessage(chatId: UUID, messageId: Long, newMessage: MessageBuilder): Message =
        TextMessage(messageId, DateTime.now(), false, false, text(newMessage), emptyList())

    override fun renderField(context: UpdateContext, field: Field): Message {
        rendered.add(field)
        // The help message goes through the message source, so a {key} is looked up, and the new
        // message id is kept so that click can answer on it. A field with a null help message,
        // such as a group, makes !! throw.
        return sendMessage(context.createMessageBuilder().forChat(context.chat.id)
            .text(field.helpMessage!!, *field.helpMessageArgs.toTypedArray())).first().also { renderedIds.add(it.id) }
    }

    override fun redrawField(context: UpdateContext, messageId: Long, field: Field) {
        // Only the message id is recorded, and nothing is sent.
        redrawn.add(messageId)
    }

    fun texts(): List<String> = sent.map { text(it) }

    private fun text(message: MessageBuilder) = (message.getResponse() as TextResponse).data
}

val ADMIN_ROLE = Role("ADMIN", "Administrator", listOf("MANAGE_USERS"), admin = true)
val EDITOR_ROLE = Role("EDITOR", "Editor", listOf("EDIT"))
val VIEWER_ROLE = Role("VIEWER", "Viewer", listOf("VIEW"))

/**
 * A bot joined as the program joins it, with the recording client and one group chat.
 */
class TestBot(
    handlers: (TestBot) -> List<Any>,
    memory: Memory = Memory(),
    components: List<Any> = emptyList()
) {
    // The admin id "1" matches the user with id 1 created below.
    val tehanu = Tehanu(SecurityConfig(listOf("1"), listOf(ADMIN_ROLE, EDITOR_ROLE, VIEWER_ROLE)), memory)
    val client = RecordingClient(tehanu.serviceProvider)
    val accessControl = tehanu.getService(AccessControl::class)
    val dispatcher = tehanu.getService(UpdateDispatcher::class)
    val messages = tehanu.getService(MessageSource::class)
    // Declared before admin, because user() needs the chat.
    val chat: Chat = accessControl.addChatIfRequired(Chat.new("test", -1, ChatType.GROUP, "group", null))
    val admin = user(1, "admin")
    private var updateId = 0L

    init {
        // Runs after every property above is set, so handlers can use them.
        tehanu.start(listOf(client), handlers(this), components)
    }

    fun user(id: Long, name: String): User = accessControl.addUserIfRequired(chat, User(id, name, "F$id", "L$id"))

    fun send(from: User, text: String) =
        dispatch(from, TextMessage(++updateId, DateTime.now(), false, false, text, emptyList()), null)

    fun click(from: User, title: String) {
        // Takes the only keyboard of the last rendered field; single() throws if there are none or
        // several. The title match uses endsWith, so a selected button still matches after the
        // mark is put in front of its title.
        val button: Button = client.rendered.last().findControlsByType(Keyboard::class).single()
            .buttons().first { it.title().endsWith(title) }
        // The click comes on the message the field was rendered into.
        val message = TextMessage(client.renderedIds.last(), DateTime.now(), false, false, "", emptyList())
        // The action data is the button's UUID string, which Field parses to find the control.
        dispatch(from, message, Action("callback-$updateId", button.id.toString()))
    }

    private fun dispatch(from: User, message: Message, action: Action?) =
        dispatcher.dispatch(client, ChatUpdate(++updateId, from, chat, message, null, action))
}
