/*
 * Connects the bot framework to Slack in both directions: updates arrive as RTM websocket messages
 * and as signed HTTP interaction posts, pass through processUpdate into a per-type handler that
 * builds a ChatUpdate, and are then handed to the UpdateDispatcher. Outgoing messages, edits and
 * keyboard fields go out through the Web API. Slack's string ids for channels, users and message
 * timestamps are swapped for random Long ids by id(), and reverseId turns them back. That map
 * lives in a Memory slot, so a chat or message can only be addressed after its Slack id has passed
 * through id(). start() must run before any update arrives, because it opens the RTM connection,
 * the HTTP endpoint and the reconnect timer in that order.
 */
package be.velsavia.tehanu.clients.slack

import be.velsavia.tehanu.BotServiceProvider
import be.velsavia.tehanu.acl.AccessControl
import be.velsavia.tehanu.clients.Client
import be.velsavia.tehanu.clients.UpdateContext
import be.velsavia.tehanu.clients.UpdateDispatcher
import be.velsavia.tehanu.clients.model.Action
import be.velsavia.tehanu.clients.model.Chat
import be.velsavia.tehanu.clients.model.ChatType
import be.velsavia.tehanu.clients.model.User
import be.velsavia.tehanu.i18n.MessageSource
import be.velsavia.tehanu.messages.MessageBuilder
import be.velsavia.tehanu.messages.model.ChatUpdate
import be.velsavia.tehanu.messages.model.Message
import be.velsavia.tehanu.messages.model.TextResponse
import be.velsavia.tehanu.store.Memory
import be.velsavia.tehanu.view.ui.Field
import be.velsavia.tehanu.view.ui.Keyboard
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.slack.api.Slack
import com.slack.api.SlackConfig
import com.slack.api.app_backend.SlackSignature
import com.slack.api.methods.MethodsClient
import com.slack.api.methods.response.channels.ChannelsSetTopicResponse
import com.slack.api.model.Message as SlackMessage
import com.slack.api.model.User as SlackUser
import com.slack.api.model.block.ActionsBlock
import com.slack.api.model.block.LayoutBlock
import com.slack.api.model.block.SectionBlock
import com.slack.api.model.block.composition.PlainTextObject
import com.slack.api.model.block.element.ButtonElement
import com.slack.api.model.event.ChannelCreatedEvent
import com.slack.api.model.event.ChannelDeletedEvent
import com.slack.api.model.event.ChannelRenameEvent
import com.slack.api.model.event.Event
import com.slack.api.model.event.MemberJoinedChannelEvent
import com.slack.api.model.event.MemberLeftChannelEvent
import com.slack.api.rtm.RTMClient
import com.slack.api.util.json.GsonFactory
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Random
import java.util.UUID
import javax.websocket.CloseReason
import kotlin.concurrent.timer
import kotlin.io.readText
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * accessToken serves both the Web API calls and the RTM connection, signingSecret only feeds the
 * verifier of inbound HTTP posts, and apiUrl replaces the Web API URL prefix, defaulting to
 * Slack's own.
 */
class SlackClient(
    override val name: String,
    override val serviceProvider: BotServiceProvider,
    private val accessToken: String,
    signingSecret: String,
    private val httpServerPort: Int,
    private val httpServerEndpoint: String,
    private val inboundMessageFactory: InboundMessageFactory,
    apiUrl: String = SlackConfig.DEFAULT.methodsEndpointUrlPrefix
) : Client {

    private val logger: Logger = LoggerFactory.getLogger(SlackClient::class.java)

    companion object {
        // Number of buttons per ActionsBlock row when the keyboard gives no lineLength; for
        // example, 10 buttons become rows of 4, 4 and 2.
        private const val DEFAULT_LINE_LENGTH = 4
        // Key of the Memory slot that holds the Slack-id-to-Long map, so ids stay the same across
        // whatever Memory keeps.
        private const val CLIENT_IDS_SLOT = "SlackClient::clientsId"
        // Milliseconds between checks of the reconnect flag.
        private const val RECONNECT_PERIOD = 5000L
    }

    /**
     * A fresh SlackConfig with only the methods URL prefix changed, so every MethodsClient from
     * api() calls apiUrl.
     */
    private val slack = Slack.getInstance(SlackConfig().apply { methodsEndpointUrlPrefix = apiUrl })
    /**
     * snake_case Gson matching Slack's JSON field names (for example "bot_id" into botId); it
     * parses both RTM and HTTP payloads into Slack model classes.
     */
    private val gson: Gson = GsonFactory.createSnakeCase(slack.httpClient.config)
    private val signatureVerifier = SlackSignature.Verifier(SlackSignature.Generator(signingSecret))

    /**
     * The services are fetched from the provider on first use, not at construction.
     */
    private val accessControl: AccessControl by lazy {
        serviceProvider.getService(AccessControl::class)
    }

    private val dispatcher: UpdateDispatcher by lazy {
        serviceProvider.getService(UpdateDispatcher::class)
    }

    private val memory: Memory by lazy {
        serviceProvider.getService(Memory::class)
    }

    /**
     * The delegate expression runs when the object is built, which forces the lazy memory then, so
     * Memory must already be available from the provider. Each read and write goes through the
     * slot, and additions store a whole new map.
     */
    private var clientIds: Map<String, Long> by memory.slot(CLIENT_IDS_SLOT, emptyMap<String, Long>())

    /**
     * Written by the RTM close handler and read by the timer thread, so it is volatile for
     * cross-thread visibility.
     */
    @Volatile
    private var reconnect: Boolean = false
    /**
     * Set by initSlackHandler; the reconnect timer touches it only after a close has set
     * reconnect.
     */
    private lateinit var client: RTMClient

    /**
     * Starts the slack client.
     */
    override fun start() {
        logger.info("initializing slack client")
        // The RTM client must exist before the monitor starts, because the monitor calls
        // client.reconnect().
        this.initSlackHandler()
        this.initHttpServer()
        this.initReconnectMonitor()
        logger.info("slack client ready")
    }

    /**
     * Sends the handled message.
     */
    override fun sendMessage(message: MessageBuilder): List<Message> {
        // A user target wins over a chat target: conversations.open gives the direct-message
        // channel for the user's Slack id. reverseId throws when the Long id was never produced by
        // id().
        val channelId = if (message.userId != null) {
            val conversation = this.api().conversationsOpen {
                it.users(listOf(reverseId(message.userId!!)))
            }
            conversation.channel.id
        } else if (message.chatId != null) {
            val chat = this.accessControl.findChatById(message.chatId!!)
                ?: throw RuntimeException("chat not found: ${message.chatId}")
            // The stored chat's clientId came from id(channelId) in resolveChat, so reversing it
            // yields the Slack channel id.
            reverseId(chat.clientId)
        } else {
            throw RuntimeException("message without chat or user not supported.")
        }
        return this.doSendMessage(channelId, message)
    }

    /**
     * Edits a previously sent message.
     */
    override fun editMessage(
        chatId: UUID,
        messageId: Long,
        newMessage: MessageBuilder
    ): Message {
        val chat = this.accessControl.findChatById(chatId)
            ?: throw RuntimeException("chat not found: $chatId")
        // Only text responses can be edited; any other response type fails before any API call.
        val response = newMessage.getResponse() as? TextResponse
            ?: throw IllegalArgumentException("only text messages supported")
        // messageId is the Long made from the message's ts, so reverseId gives back the ts that
        // chat.update needs. The "blocks" option is cast unchecked to a list of LayoutBlock.
        val editedMessage = this.api().chatUpdate {
            it.channel(reverseId(chat.clientId))
                .ts(reverseId(messageId))
                .asUser(true)
                .text(response.data)
                .blocks(newMessage.option("blocks") as List<LayoutBlock>?)
        }
        // The returned message keeps the caller's messageId and is rebuilt from the updated
        // message in Slack's answer.
        return inboundMessageFactory.createMessage(messageId, editedMessage.message)
    }

    /**
     * Render the given user input field.
     */
    override fun renderField(context: UpdateContext, field: Field): Message {
        logger.debug("rendering user input field: ${field.helpMessage}")
        // When text(...) yields null, a builder with no text and no chat is used instead.
        val helpMessage = if (field.helpMessage != null) {
            context.createMessageBuilder()
                .forChat(context.chat.id).text(
                    field.helpMessage!!,
                    *field.helpMessageArgs.toTypedArray()
                ) ?: context.createMessageBuilder()
        } else {
            context.createMessageBuilder()
        }
        // A field with a keyboard is sent with blocks (help section plus button rows); without
        // one, only the help text is sent. The first message sent is returned.
        this.toBlocks(field, context.state.messages)?.let { blocks ->
            return context.sendMessage(helpMessage.blocks(blocks)).first()
        } ?: run {
            return context.sendMessage(helpMessage).first()
        }
    }

    /**
     * Redraw the given user input field.
     */
    override fun redrawField(context: UpdateContext, messageId: Long, field: Field) {
        logger.debug("redrawing user input field: ${field.helpMessage}")
        val helpMessage = if (field.helpMessage != null) {
            context.createMessageBuilder()
                .forChat(context.chat.id).text(
                    field.helpMessage!!,
                    *field.helpMessageArgs.toTypedArray()
                ) ?: context.createMessageBuilder()
        } else {
            context.createMessageBuilder()
        }
        // Only fields with a keyboard are redrawn; for others this does nothing. The edit goes
        // through the context's client, which for Slack chats ends in editMessage here.
        this.toBlocks(field, context.state.messages)?.let { blocks ->
            context.client.editMessage(context.chat.id, messageId, helpMessage.blocks(blocks))
        }
    }

    /**
     * Processes the inbound update from slack and converts it into a Tehanu ChatUpdate, that
     * will be dispatched to all registered action handlers.
     */
    private fun processUpdate(jsonUpdate: String) {
        // Runs on the RTM handler thread for socket messages and on the HTTP server thread for
        // interaction posts.
        val update: JsonObject = this.gson.fromJson(jsonUpdate, JsonObject::class.java)
        // All handlers returns a ChatUpdate.
        val handlers: Map<String, (JsonObject) -> ChatUpdate> = mapOf(
            "message" to ::handleMessage,
            "block_actions" to ::handleBlockActions,
            "member_joined_channel" to ::handleEvent,
            "member_left_channel" to ::handleEvent,
            "channel_rename" to ::handleEvent,
            "channel_deleted" to ::handleEvent,
            "channel_created" to ::handleEvent
        )
        // Types with no entry (for example "hello" or "user_typing") are dropped without dispatch.
        // A handler that throws stops the dispatch, and the exception reaches whichever thread
        // called.
        handlers[update.get("type").asString]?.let { handler ->
            dispatcher.dispatch(this, handler(update))
        }
    }

    /**
     * Handles a message event. These events can be bot messages or event regular chat ones. It all
     * depends on the message subtype.
     */
    private fun handleMessage(jsonUpdate: JsonObject): ChatUpdate {
        // Each call to resolveChat and resolveUser makes a Web API request and registers the
        // result with AccessControl before the update is built.
        val message = gson.fromJson(jsonUpdate, SlackMessage::class.java)
        // The update id is the current time in milliseconds, not a value from Slack.
        val updateId = System.currentTimeMillis()
        val chat = this.resolveChat(message.channel)
        // A null subtype is a user's message, "bot_message" is looked up through bots.info, and
        // "channel_topic" becomes an event message. Any other subtype, such as "message_changed",
        // throws a RuntimeException.
        return when (message.subtype) {
            null -> {
                // The message id is id(ts), the same mapping doSendMessage uses, so a message the
                // bot posted and then sees again keeps one Long id.
                ChatUpdate.new(
                    id = updateId,
                    chat = chat,
                    sender = this.resolveUser(message.user, chat),
                    message = inboundMessageFactory.createMessage(
                        id = id(message.ts),
                        message = message
                    )
                )
            }
            "bot_message" -> {
                ChatUpdate.new(
                    id = updateId,
                    chat = chat,
                    sender = this.resolveBotUser(message.botId),
                    message = inboundMessageFactory.createMessage(
                        id = id(message.ts),
                        message = message
                    )
                )
            }
            "channel_topic" -> {
                ChatUpdate.new(
                    id = updateId,
                    chat = chat,
                    sender = this.resolveUser(message.user, chat),
                    message = inboundMessageFactory.createMessage(
                        id = id(jsonUpdate["ts"].asString),
                        subtype = message.subtype,
                        event = this.gson.fromJson(jsonUpdate, ChannelsSetTopicResponse::class.java)
                    )
                )
            }
            else -> throw RuntimeException("Unhandled message subtype: ${message.subtype}")
        }
    }

    /**
     * Processes the block action event.
     */
    private fun handleBlockActions(jsonUpdate: JsonObject): ChatUpdate {
        // Only the first action of the payload is used. Its action_id is the control id set by
        // toBlocks, and its block_id is the random id of the button row.
        val jsonAction = jsonUpdate.getAsJsonArray("actions")[0].asJsonObject
        val jsonMessage = jsonUpdate.getAsJsonObject("message")
        val message = gson.fromJson(jsonMessage, SlackMessage::class.java)
        val updateId = System.currentTimeMillis()
        // Interaction payloads carry channel and user as objects with an "id", unlike RTM
        // messages, which carry plain strings.
        val chat = this.resolveChat(jsonUpdate.getAsJsonObject("channel")["id"].asString)
        val user = this.resolveUser(jsonUpdate.getAsJsonObject("user")["id"].asString, chat)
        return ChatUpdate.new(
            id = updateId,
            chat = chat,
            sender = user,
            message = this.inboundMessageFactory.createMessage(
                id = id(message.ts),
                message = message
            ),
            action = Action(
                jsonAction["block_id"].asString,
                jsonAction["action_id"].asString
            )
        )
    }

    /**
     * Handles all registered events that do not return a message per se, but returns chat
     * information, users joining or leaving a chat, etc... Once the event is received, it will be
     * translated to a ChatUpdate object, to be dispatched all through Tehanu.
     */
    private fun handleEvent(jsonUpdate: JsonObject): ChatUpdate {
        // All supported events and their class
        val eventTypes: Map<String, Class<out Event>> = mapOf(
            "member_joined_channel" to MemberJoinedChannelEvent::class.java,
            "member_left_channel" to MemberLeftChannelEvent::class.java,
            "channel_rename" to ChannelRenameEvent::class.java,
            "channel_deleted" to ChannelDeletedEvent::class.java,
            "channel_created" to ChannelCreatedEvent::class.java
        )
        // Read the event type, deserialize it and assign a messageId to it.
        val eventType = jsonUpdate["type"].asString
        // processUpdate routes only these five types here, and each maps to a class.
        val type = eventTypes[eventType]
            ?: throw RuntimeException("Unsupported event type: $eventType")
        val updateId = System.currentTimeMillis()
        // Gson fills the concrete event class, and the when below picks the branch by that class.
        val event: Event = this.gson.fromJson(jsonUpdate, type)
        return when (event) {
            // Member joined the channel.
            is MemberJoinedChannelEvent -> {
                // Event messages use the current milliseconds as id, not id(), so reverseId cannot
                // find them. resolveChat runs twice here, making two channels.info calls.
                ChatUpdate.new(
                    id = updateId,
                    chat = this.resolveChat(event.channel),
                    sender = this.resolveUser(event.user, this.resolveChat(event.channel)),
                    message = this.inboundMessageFactory.createMessage(
                        id = System.currentTimeMillis(),
                        subtype = eventType,
                        event = event
                    )
                )
            }

            // Member left the channel.
            is MemberLeftChannelEvent -> {
                ChatUpdate.new(
                    id = updateId,
                    chat = this.resolveChat(event.channel),
                    sender = this.resolveUser(event.user, this.resolveChat(event.channel)),
                    message = this.inboundMessageFactory.createMessage(
                        id = System.currentTimeMillis(),
                        subtype = eventType,
                        event = event
                    )
                )
            }

            // Channel name changed.
            is ChannelRenameEvent -> {
                // Rename events carry the channel as an object, so its id is read from
                // event.channel.id, and no sender is set.
                ChatUpdate.new(
                    id = updateId,
                    chat = this.resolveChat(event.channel.id),
                    sender = null,
                    message = this.inboundMessageFactory.createMessage(
                        id = System.currentTimeMillis(),
                        subtype = eventType,
                        event = event
                    )
                )
            }

            // Channel deleted.
            is ChannelDeletedEvent -> {
                ChatUpdate.new(
                    id = updateId,
                    chat = this.resolveChat(event.channel),
                    sender = null,
                    message = this.inboundMessageFactory.createMessage(
                        id = System.currentTimeMillis(),
                        subtype = eventType,
                        event = event
                    )
                )
            }

            // Channel created.
            is ChannelCreatedEvent -> {
                // The channel's creator is treated as the sender of the created event.
                ChatUpdate.new(
                    id = updateId,
                    chat = this.resolveChat(event.channel.id),
                    sender = this.resolveUser(event.channel.creator, this.resolveChat(event.channel.id)),
                    message = this.inboundMessageFactory.createMessage(
                        id = System.currentTimeMillis(),
                        subtype = eventType,
                        event = event
                    )
                )
            }

            else -> {
                throw RuntimeException("Unsupported event type: $eventType")
            }
        }
    }

    private fun api(): MethodsClient {
        // A new MethodsClient is made for each call, bound to the access token.
        return slack.methods(accessToken)
    }

    private fun userInfo(userId: String): SlackUser {
        // users.info for one Slack user id, with locale included.
        val slackUser = api().usersInfo {
            it.user(userId).includeLocale(true)
        }
        return slackUser.user
    }

    /**
     * Resolves a user via Slack API.
     */
    private fun resolveUser(userId: String, chat: Chat?): User {
        // Slack's real name goes into firstName and lastName stays null. The Long id comes from
        // id(slackUser.id).
        val slackUser = this.userInfo(userId)
        val user = User(
            id = this.id(slackUser.id),
            userName = slackUser.name,
            firstName = slackUser.realName,
            lastName = null
        )
        if (chat != null) {
            // Registration within the chat is tried first; when it gives null, the user is
            // registered globally instead.
            val chatUser = this.accessControl.addUserIfRequired(chat, user)
            if (chatUser != null) {
                return chatUser
            }
        }
        return this.accessControl.addUserIfRequired(user)
    }

    /**
     * Resolves a bot user via the Slack API.
     */
    private fun resolveBotUser(botId: String): User {
        // Bots are looked up by bot id, but the User gets the Long id of the bot's user id and is
        // not registered with AccessControl.
        val slackBot = api().botsInfo {
            it.bot(botId)
        }
        return User(this.id(slackBot.bot.userId), slackBot.bot.name, null, null)
    }

    /**
     * Resolves a chat via Slack API.
     */
    private fun resolveChat(channelId: String): Chat {
        // channels.info is tried first; when its answer is not ok, conversations.info is asked for
        // the same id instead. An IM channel makes a PRIVATE chat and anything else a GROUP chat.
        val slackChat = api().channelsInfo { req ->
            req.channel(channelId).includeLocale(true)
        }
        val chat = if (slackChat.isOk) {
            Chat.new(
                clientName = this.name,
                clientId = this.id(channelId),
                type = if (slackChat.channel.isIm) ChatType.PRIVATE else ChatType.GROUP,
                title = slackChat.channel.name,
                description = slackChat.channel.topic?.value
            )
        } else {
            val slackGroup = api().conversationsInfo { req ->
                req.channel(channelId).includeLocale(true)
            }
            Chat.new(
                clientName = this.name,
                clientId = this.id(channelId),
                type = if (slackGroup.channel.isIm) ChatType.PRIVATE else ChatType.GROUP,
                title = slackGroup.channel.name,
                description = slackGroup.channel.topic?.value
            )
        }
        // AccessControl decides whether the chat is stored, and its returned chat is used.
        return this.accessControl.addChatIfRequired(chat)
    }

    /**
     * Resolves the Long client id for the given Slack id, generating and storing a new one if
     * it doesn't exist yet.
     */
    @Synchronized
    private fun id(slackId: String): Long {
        // Synchronized because lookup and insert into the slot form one read-modify-write.
        // Example: the first call with "C123" draws a random Long and stores it, and later calls
        // return that same Long.
        val id = this.clientIds[slackId]

        if (id != null) {
            return id
        } else {
            val newId = Random().nextLong()
            this.clientIds = this.clientIds + (slackId to newId)
            return newId
        }
    }

    /**
     * Reverses a client id into its original slack id.
     */
    private fun reverseId(id: Long): String {
        // Linear search over the stored map. It throws for a Long that no id() call produced.
        return this.clientIds.entries.find {
            it.value == id
        }?.key ?: throw RuntimeException("id not found: $id")
    }

    /**
     * Sends the given message to the channel, identified by the channelId parameter.
     */
    private fun doSendMessage(channelId: String, messageBuilder: MessageBuilder): List<Message> {
        // parseMode defaults to true and sets mrkdwn. disableLinkPreview defaults to false and is
        // inverted into unfurlLinks, so true there sends unfurlLinks(false).
        val response = messageBuilder.getResponse() as? TextResponse
            ?: throw IllegalArgumentException("only text messages supported")
        val messageResponse = this.api().chatPostMessage {
            it.channel(channelId)
                .text(response.data)
                .mrkdwn(messageBuilder.option("parseMode") as Boolean? ?: true)
                .unfurlLinks(!(messageBuilder.option("disableLinkPreview") as Boolean? ?: false))
                .blocks(messageBuilder.option("blocks") as List<LayoutBlock>?)
        }
        // The posted message's ts becomes its Long id through id(), which is what editMessage
        // reverses and what block actions on this message will carry.
        val messageId = messageResponse.message.ts
        return listOf(
            this.inboundMessageFactory.createMessage(
                id = id(messageId),
                message = messageResponse.message
            )
        )
    }

    /**
     * Converts the given user input field into a collection of LayoutBlocks that can be sent to
     * slack; the help message is looked up in [messages] as the message text is.
     */
    private fun toBlocks(field: Field, messages: MessageSource): List<LayoutBlock>? {
        // Only the first Keyboard control counts. When the field has none, the method returns null
        // and callers send plain text.
        val keyboard = field.findControlsByType(Keyboard::class).firstOrNull()
        val lineLength = keyboard?.lineLength ?: DEFAULT_LINE_LENGTH
        val blocks = mutableListOf<LayoutBlock>()

        // The let body ends with forEach and yields Unit, so the run branch is taken only when the
        // keyboard or its buttons() is null.
        keyboard?.buttons()?.let { controls ->
            controls.map { control ->
                ButtonElement.builder()
                    .actionId(control.id.toString())
                    .text(PlainTextObject(control.title(), false))
                    .build()
            }.chunked(lineLength).map { controls ->
                ActionsBlock.builder()
                    .blockId(UUID.randomUUID().toString())
                    .elements(controls)
                    .build()
            }.forEach { block ->
                blocks.add(block)
            }
        } ?: run {
            return null
        }

        // The help text goes first as a section block. Example: 6 buttons with lineLength 4 give
        // [section, actions(4), actions(2)]. Because Slack shows blocks when present, the text
        // also set by renderField serves as the fallback.
        field.helpMessage?.let { helpMessage ->
            blocks.add(
                0,
                SectionBlock.builder()
                    .text(PlainTextObject(messages.format(helpMessage, *field.helpMessageArgs.toTypedArray()), false))
                    .build()
            )
        }

        return blocks
    }

    /**
     * Initializes the slack handler, which connects to slack API and listens to updates pushed
     * from slack.
     */
    private fun initSlackHandler() {
        this.logger.debug("initializing slack handler")
        this.client = slack.rtm(accessToken)
        // Every websocket message, of any type, goes to processUpdate.
        this.client.addMessageHandler(::processUpdate)
        // Only a close with a code other than normal closure asks the monitor to reconnect; a
        // normal closure leaves the connection closed.
        this.client.addCloseHandler { reason ->
            if (reason.closeCode != CloseReason.CloseCodes.NORMAL_CLOSURE) {
                this.logger.debug("connection closed, trying to reconnect")
                this.reconnect = true
            } else {
                this.logger.debug("connection closed gracefully")
            }
        }
        // Connects at once, so RTM messages can reach processUpdate before initHttpServer and the
        // monitor have run.
        this.client.connect()
        this.logger.debug("slack connected")
    }

    /**
     * Init the HTTP server that handles interaction events; a request without Slack's valid
     * signature for the signing secret is refused.
     */
    private fun initHttpServer() {
        this.logger.debug("initializing interaction HTTP server")
        // No executor is set, so the server runs requests one at a time on its own thread.
        val server = HttpServer.create(InetSocketAddress(httpServerPort), 0)
        server.createContext(httpServerEndpoint) { http ->
            val update = http.requestBody.bufferedReader().readText()
            // The raw body is read before decoding because Slack signs the exact bytes it sent,
            // together with the timestamp header. A bad or missing signature gets 401 with no
            // body.
            if (!signatureVerifier.isValid(http.requestHeaders.getFirst(SlackSignature.HeaderNames.X_SLACK_REQUEST_TIMESTAMP),
                    update, http.requestHeaders.getFirst(SlackSignature.HeaderNames.X_SLACK_SIGNATURE))) {
                http.sendResponseHeaders(401, -1)
                http.close()
                return@createContext
            }
            // Interaction posts are form-encoded as payload=<url-encoded JSON>; decoding then
            // cutting after "payload=" leaves the JSON, for example "payload=%7B%22type%22..."
            // becomes {"type"...}.
            val decodedUpdate = URLDecoder.decode(update, "UTF-8")
            val jsonUpdate = decodedUpdate.substringAfter("payload=")

            this.processUpdate(jsonUpdate)

            http.responseHeaders.add("Content-Type", "application/json")
            // Length 0 means a chunked response; closing right after ends it with an empty body.
            http.sendResponseHeaders(200, 0)
            http.close()
        }
        server.start()
    }

    /**
     * Init a monitor that tries to reconnect to slack in case the connection was lost.
     */
    private fun initReconnectMonitor() {
        this.logger.debug("initializing reconnect monitor")
        // Daemon timer, so it does not keep the JVM alive. The flag is cleared only after a
        // successful reconnect, so a failure is retried 5000 ms later, on each tick until one
        // succeeds.
        timer("Slack Reconnect Monitor", daemon = true, period = RECONNECT_PERIOD) {
            if (this@SlackClient.reconnect) {
                try {
                    this@SlackClient.client.reconnect()
                    this@SlackClient.reconnect = false
                } catch (cause: Exception) {
                    this@SlackClient.logger.error(
                        "cannot reconnect, trying again in $RECONNECT_PERIOD ms",
                        cause
                    )
                }
            }
        }
    }
}
