/*
 * Runs a Tehanu instance with a TelegramClient against a TelegramStandIn server that the client
 * uses as its Bot API base URL. Tests push updates such as messages, edits, callback clicks,
 * documents, inline queries and member events through _push and _click. They then poll _sent,
 * which groups what the bot sent under keys such as messages, callback_answers and inline_answers.
 * Handlers covers replies, a location, forms with buttons and file input, media uploads and inline
 * answers. Each test gets a fresh server, Tehanu and client, and stop shuts the server down
 * afterwards.
 */
package be.velsavia.tehanu.clients.telegram

import be.velsavia.standin.TelegramStandIn
import be.velsavia.standin.mapper
import be.velsavia.tehanu.Tehanu
import be.velsavia.tehanu.annotations.Handler
import be.velsavia.tehanu.annotations.InlineQueryHandler
import be.velsavia.tehanu.annotations.Trigger
import be.velsavia.tehanu.clients.Update
import be.velsavia.tehanu.clients.UpdateContext
import be.velsavia.tehanu.clients.telegram.model.InlineQueryResponse
import be.velsavia.tehanu.clients.telegram.model.InlineQueryResult
import be.velsavia.tehanu.clients.telegram.model.InlineQueryUpdate
import be.velsavia.tehanu.clients.telegram.model.InputMediaResponse
import be.velsavia.tehanu.clients.telegram.model.VoiceResponse
import be.velsavia.tehanu.clients.telegram.model.newChatMembers
import be.velsavia.tehanu.config.SecurityConfig
import be.velsavia.tehanu.i18n.Language
import be.velsavia.tehanu.media.model.MediaFile
import be.velsavia.tehanu.messages.model.ChatMessage
import be.velsavia.tehanu.messages.model.ChatUpdate
import be.velsavia.tehanu.messages.model.Location
import be.velsavia.tehanu.support.TriggerSupport
import be.velsavia.tehanu.view.ui.enumeration
import com.fasterxml.jackson.databind.JsonNode
import com.github.kotlintelegrambot.entities.TelegramFile
import com.github.kotlintelegrambot.entities.inputmedia.InputMediaPhoto
import com.github.kotlintelegrambot.entities.inlinequeryresults.InlineQueryResult.Article
import com.github.kotlintelegrambot.entities.inlinequeryresults.InputTextMessageContent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class TelegramClientTest {
    enum class Size { SMALL, LARGE }

    /** Applies to chat events. */
    class EventTrigger(override val name: String) : be.velsavia.tehanu.clients.Trigger {
        /**
         * The safe cast makes any update that is not a ChatUpdate give false instead of throwing,
         * so only a ChatUpdate carrying a ChatMessage matches.
         */
        override fun applies(update: Update, language: Language) = (update as? ChatUpdate)?.message is ChatMessage

        companion object : TriggerSupport() {
            override fun new(name: String, triggerConfig: Trigger) = EventTrigger(name)
        }
    }

    class Handlers {
        @Handler(name = "/echo")
        fun echo(context: UpdateContext): UpdateContext = context.answer("echo: ${context.currentMessage.text}")

        @Handler(name = "/where")
        fun where(context: UpdateContext): UpdateContext =
            context.also { (it.client as TelegramClient).sendLocation(it.chat.id, Location(50.85f, 4.35f)) }

        @Handler(name = "/size")
        fun size(context: UpdateContext): UpdateContext = context.userInput {
            // notify text does not show up as a chat message. The inline keyboard test expects
            // "noted" as the text of the first callback answer.
            notify("noted")
            val size: String by enumeration<Size>("Which size?")
            onSubmit { talk("size $size") }
        }

        @Handler(name = "/upload")
        fun upload(context: UpdateContext): UpdateContext = context.userInput {
            // resolveValue turns the raw values into MediaFile objects, so a document pushed while
            // the form waits becomes the value of files.
            val files: List<MediaFile> by field("Send a file") { resolveValue { values -> values.map { it as MediaFile } } }
            // Only the first file is read. Its content is read as text, and the test expects
            // "notes.txt: hello file".
            onSubmit { talk("${files[0].name}: ${readContent(files[0]).reader().readText()}") }
        }

        @Handler(name = "/media")
        fun media(context: UpdateContext): UpdateContext {
            // Each sendMessage returns the messages it produced. single() requires exactly one,
            // and its files carry the ids given here, VOICE-1 and PHOTO-1.
            val voice = context.sendMessage { response(VoiceResponse(TelegramFile("VOICE-1"), 3, "listen")) }.single()
            val photo = context.sendMessage { response(InputMediaResponse(InputMediaPhoto(TelegramFile("PHOTO-1"), "look"), "photo")) }.single()
            return context.talk("sent ${voice.files.single().id} ${photo.files.single().id}")
        }

        @Handler(name = "search")
        @InlineQueryHandler
        fun search(context: UpdateContext): UpdateContext = context.also {
            // @InlineQueryHandler routes inline queries here, so the update is always an
            // InlineQueryUpdate.
            val query = (it.update as InlineQueryUpdate).inlineQuery
            it.sendMessage {
                // The answer goes back under the query's own id. Its one Article has id 1, a title
                // built from the query text and, as content, the query text itself.
                response(InlineQueryResult(query.id, InlineQueryResponse.new("", listOf(
                    Article("1", "found ${query.query}", InputTextMessageContent(query.query))
                ))))
            }
        }

        @Handler(name = "events")
        @Trigger(EventTrigger::class)
        fun events(context: UpdateContext): UpdateContext =
            context.talk("members=${(context.currentMessage as ChatMessage).event.newChatMembers()}")
    }

    /**
     * The port comes from a socket bound to port 0 and closed at once, so another process could
     * take it before the server binds it.
     */
    private val standIn = TelegramStandIn(ServerSocket(0).use { it.localPort }).start()
    private val tehanu = Tehanu(SecurityConfig(emptyList(), emptyList()))
    private val http = HttpClient.newHttpClient()
    /**
     * alice and group are spliced raw into every pushed update. The group's negative id, -5, is
     * the chat id that replies are checked against.
     */
    private val alice = """{"id":7,"first_name":"Alice","username":"alice"}"""
    private val group = """{"id":-5,"type":"group","title":"friends"}"""

    init {
        // The last argument points the bot's API calls at the TelegramStandIn instead of at
        // Telegram.
        val client = TelegramClient("123:abc", "telegram", tehanu.serviceProvider, MessageFactory(), "http://localhost:${standIn.port}/")
        tehanu.start(listOf(client), listOf(Handlers()))
    }

    @AfterEach
    fun stop() = standIn.stop()

    private fun call(method: String, body: String = "{}"): JsonNode = mapper.readTree(http.send(
        HttpRequest.newBuilder(URI("http://localhost:${standIn.port}/$method")).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString()
    ).body())

    /**
     * text goes into the JSON unescaped, so it must not contain quotes or backslashes.
     */
    private fun message(text: String) = call("_push", """{"message":{"from":$alice,"chat":$group,"text":"$text"}}""")

    /** What the bot sent, once [key] holds [count] entries and [check] holds. */
    private fun sent(key: String, count: Int, check: (JsonNode) -> Boolean = { true }): List<JsonNode> {
        repeat(100) {
            val sent = call("_sent")
            // check lets a caller wait for another key too, as the inline keyboard test does for
            // callback_answers. The list is still taken from key.
            if (sent[key].size() >= count && check(sent)) return sent[key].toList()
            Thread.sleep(100)
        }
        throw AssertionError("the bot sent ${call("_sent")}")
    }

    @Test
    fun `a polled message reaches its handler, the reply and a location go to its chat`() {
        message("/echo hi")
        message("/where")

        val messages = sent("messages", 2)
        assertEquals("echo: /echo hi", messages[0]["text"].asText())
        // The reply goes to the group's chat id, -5.
        assertEquals(-5, messages[0]["chat"]["id"].asLong())
        // answer() replies to the triggering message, which the test expects to have id 1 even
        // though the pushed JSON carries no message_id.
        assertEquals(1, messages[0]["reply_to_message_id"].asLong())
        // The location was sent as the Float 50.85f, so the test compares with a tolerance of
        // 0.001 rather than exactly.
        assertEquals(50.85, messages[1]["location"]["latitude"].asDouble(), 0.001)
    }

    @Test
    fun `an edited message reaches its handler as its new text`() {
        // An edited_message update is handled like a new message with its edited text.
        call("_push", """{"edited_message":{"message_id":9,"date":1,"edit_date":2,"from":$alice,"chat":$group,"text":"/echo edited"}}""")

        assertEquals("echo: /echo edited", sent("messages", 1)[0]["text"].asText())
    }

    @Test
    fun `a field goes with an inline keyboard, a click answers it and the callback gets the feedback`() {
        message("/size")
        // Row 0 of the inline keyboard holds one button per enum constant, in declaration order.
        val keyboard = sent("messages", 1)[0]["reply_markup"]["inline_keyboard"]
        assertEquals(listOf("SMALL", "LARGE"), keyboard[0].map { it["text"].asText() })

        call("_click", """{"from":$alice,"button":"LARGE"}""")

        // The wait ends only once the reply exists and exactly one callback answer has been
        // recorded, so the next assertions see both.
        val messages = sent("messages", 2) { it["callback_answers"].size() == 1 }
        assertEquals("size LARGE", messages[1]["text"].asText())
        // The click also redraws the field message, which shows up as edit_date on the first
        // message.
        assertEquals(true, messages[0].has("edit_date"))
        assertEquals("noted", call("_sent")["callback_answers"][0]["text"].asText())
    }

    @Test
    fun `a document sent to a waiting field is its value, and the handler reads its content`() {
        message("/upload")
        sent("messages", 1)
        // The document carries its content inline, which is what readContent later returns to the
        // handler.
        call("_push", """{"message":{"from":$alice,"chat":$group,"document":{"file_id":"DOC-1","file_name":"notes.txt","content":"hello file"}}}""")

        assertEquals("notes.txt: hello file", sent("messages", 2)[1]["text"].asText())
    }

    @Test
    fun `a voice and a photo go out through their own Bot API calls, with file and caption, and come back as messages`() {
        message("/media")

        // Three messages are expected in order: the voice, then the photo, then the summary talk.
        val messages = sent("messages", 3)
        assertEquals("sent VOICE-1 PHOTO-1", messages[2]["text"].asText())
        assertEquals(listOf("VOICE-1", "listen"), listOf(messages[0]["voice"]["file_id"].asText(), messages[0]["caption"].asText()))
        // photo is an array of sizes, and the test reads the first entry's file_id.
        assertEquals(listOf("PHOTO-1", "look"), listOf(messages[1]["photo"][0]["file_id"].asText(), messages[1]["caption"].asText()))
    }

    @Test
    fun `an inline query is answered by its handler`() {
        call("_push", """{"inline_query":{"from":$alice,"query":"cats","offset":""}}""")

        // Inline answers are recorded apart from messages, under inline_answers.
        val answer = sent("inline_answers", 1)[0]
        assertEquals("found cats", answer["results"][0]["title"].asText())
        assertEquals("article", answer["results"][0]["type"].asText())
    }

    @Test
    fun `a new members message arrives as a chat event`() {
        // This message has no text, so it reaches only the events handler through EventTrigger.
        call("_push", """{"message":{"from":$alice,"chat":$group,"new_chat_members":[{"id":8,"first_name":"Bob"}]}}""")

        assertEquals("members=true", sent("messages", 1)[0]["text"].asText())
    }
}
