/*
 * Runs a Tehanu instance with a SlackClient end to end over HTTP. Each test pushes Slack-shaped
 * JSON into a SlackStandIn server, whose API URL the client is given, and then polls that server
 * for what the bot posted. Handlers maps commands to a reply, two button forms and an event
 * report, and EventTrigger routes the non-command events. JUnit makes a new instance for each
 * test, so each test gets fresh ports, a fresh server and a fresh Tehanu, built in field order and
 * then in init. stop shuts the server down after each test.
 */
package be.velsavia.tehanu.clients.slack

import be.velsavia.standin.SlackStandIn
import be.velsavia.standin.mapper
import be.velsavia.tehanu.Tehanu
import be.velsavia.tehanu.acl.AccessControl
import be.velsavia.tehanu.annotations.Handler
import be.velsavia.tehanu.annotations.Trigger
import be.velsavia.tehanu.clients.UpdateContext
import be.velsavia.tehanu.clients.Update
import be.velsavia.tehanu.clients.slack.model.memberJoined
import be.velsavia.tehanu.clients.slack.model.topicChanged
import be.velsavia.tehanu.config.SecurityConfig
import be.velsavia.tehanu.i18n.Language
import be.velsavia.tehanu.messages.model.ChatMessage
import be.velsavia.tehanu.messages.model.ChatUpdate
import be.velsavia.tehanu.support.TriggerSupport
import be.velsavia.tehanu.view.ui.enumeration
import com.fasterxml.jackson.databind.JsonNode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class SlackClientTest {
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

        @Handler(name = "/size")
        fun size(context: UpdateContext): UpdateContext = context.userInput {
            // The braced label is a key that gets looked up. The second test expects it to be
            // posted as the text "Choose one of the options." with one button per enum constant.
            val size: String by enumeration<Size>("{view-fields-enumeration-validation}")
            // onSubmit runs only once a click has filled the field, so size then holds the chosen
            // constant's name, for example LARGE.
            onSubmit { talk("size $size") }
        }

        @Handler(name = "/pick")
        fun pick(context: UpdateContext): UpdateContext = context.userInput {
            // The label is non-ASCII on purpose. The third test expects currentMessage.text inside
            // onSubmit to be this label, so the click must carry the text through unchanged.
            val size: String by enumeration<Size>("Größe?")
            onSubmit { talk("$size after ${currentMessage.text}") }
        }

        @Handler(name = "events")
        @Trigger(EventTrigger::class)
        fun events(context: UpdateContext): UpdateContext {
            // The cast relies on EventTrigger having matched, since that trigger only accepts
            // updates whose message is a ChatMessage.
            val event = (context.currentMessage as ChatMessage).event
            return context.talk("joined=${event.memberJoined()} topic=${event.topicChanged()} by ${context.user.userName}")
        }
    }

    /**
     * Binding port 0 lets the OS pick a free port. The socket is closed at once and only the
     * number is kept, so another process could take the port before it is reused.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }
    /**
     * botPort is where the client serves /slack/actions. The SlackStandIn is given that URL and
     * the same secret string as the client, so its clicks arrive there.
     */
    private val botPort = freePort()
    /**
     * Each of the two other ports gets its own freePort call, so no two of the three numbers come
     * from the same socket.
     */
    private val standIn = SlackStandIn(freePort(), freePort(), "http://localhost:$botPort/slack/actions", "test-secret").startAll()
    private val tehanu = Tehanu(SecurityConfig(emptyList(), emptyList()))
    private val http = HttpClient.newHttpClient()

    init {
        // The last argument points the client's API calls at the SlackStandIn instead of at Slack.
        val client = SlackClient(
            "slack", tehanu.serviceProvider, "xoxb-test", "test-secret", botPort, "/slack/actions",
            InboundMessageFactory(), "http://localhost:${standIn.port}/api/"
        )
        // The client must be passed in before Handlers are registered. Starting here means every
        // test begins with a connected bot.
        tehanu.start(listOf(client), listOf(Handlers()))
    }

    @AfterEach
    fun stop() = standIn.stop()

    /**
     * Every control call is a POST whose body is parsed as JSON. Callers read fields such as ok,
     * dropped or sessions from the result.
     */
    private fun call(method: String, body: String = "{}"): JsonNode = mapper.readTree(http.send(
        HttpRequest.newBuilder(URI("http://localhost:${standIn.port}/api/$method")).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString()
    ).body())

    private fun push(event: String) = call("_push", event)

    /** The bot's messages, once there are [count] of them (and [edited] edited ones). */
    private fun sent(count: Int, edited: Int = 0): List<JsonNode> {
        // The loop polls up to 100 times, 100 ms apart, so a test waits about 10 seconds before
        // failing.
        repeat(100) {
            val messages = call("_messages").toList()
            // The edited count lets a caller wait for a redraw as well as for new messages. It
            // returns as soon as there are at least count messages, so extra ones are not refused.
            if (messages.size >= count && messages.count { it.has("edited") } >= edited) return messages
            Thread.sleep(100)
        }
        // The failure message shows what was actually posted, fetched once more at the moment of
        // failure.
        throw AssertionError("the bot sent ${call("_messages")}")
    }

    @Test
    fun `a pushed message reaches its handler and the reply is posted, one Slack id keeping one numeric id`() {
        push("""{"type":"message","channel":"C1","channel_name":"general","user":"U1","user_name":"alice","text":"/echo hi"}""")
        push("""{"type":"message","channel":"C1","user":"U1","text":"/echo again"}""")

        // Replies come back in push order. The second push has no channel_name or user_name and
        // still lands in the same chat.
        assertEquals(listOf("echo: /echo hi", "echo: /echo again"), sent(2).map { it["text"].asText() })
        // This reads the channel of the first reply, which is the Slack channel string C1 mapped
        // back from its numeric id.
        assertEquals("C1", sent(2)[0]["channel"].asText())
        val accessControl = tehanu.getService(AccessControl::class)
        // single() checks that both pushes from C1 produced one chat and both pushes from U1
        // produced one user, so a repeated Slack id reuses its numeric id.
        val chat = accessControl.listChats().single()
        val user = accessControl.listUsers(chat.id).single()
        assertEquals("alice", user.userName)
        // C1 and U1 are different Slack ids, so they must map to different numeric ids.
        assertNotEquals(chat.clientId, user.id)
    }

    @Test
    fun `a field is posted as its looked-up help and buttons, and a click answers it and redraws it`() {
        push("""{"type":"message","channel":"C1","user":"U1","text":"/size"}""")
        val field = sent(1)[0]
        // Block 0 holds the help text and block 1 holds the action elements, one button per
        // constant in declaration order.
        assertEquals("Choose one of the options.", field["blocks"][0]["text"]["text"].asText())
        assertEquals(listOf("SMALL", "LARGE"), field["blocks"][1]["elements"].map { it["text"]["text"].asText() })

        // The SlackStandIn reports ok once it has delivered the click for U1 to the bot's action
        // URL.
        assertEquals(true, call("_click", """{"user":"U1","button":"LARGE"}""")["ok"].asBoolean())

        // Two conditions are awaited: the field message redrawn, which counts as an edit, and the
        // onSubmit reply posted as the second message.
        val messages = sent(2, edited = 1)
        assertEquals("size LARGE", messages[1]["text"].asText())
    }

    @Test
    fun `a click on a field with non-ASCII text reaches the form with that text`() {
        push("""{"type":"message","channel":"C1","user":"U1","text":"/pick"}""")
        sent(1)
        call("_click", """{"user":"U1","button":"SMALL"}""")

        assertEquals("SMALL after Größe?", sent(2)[1]["text"].asText())
    }

    @Test
    fun `member and topic events arrive as chat messages named by their event`() {
        push("""{"type":"message","channel":"C1","user":"U1","user_name":"alice","text":"hello"}""")
        push("""{"type":"member_joined_channel","channel":"C1","user":"U2","user_name":"bob"}""")
        push("""{"type":"message","subtype":"channel_topic","channel":"C1","user":"U1","topic":"news","text":"set the topic"}""")

        // The plain hello gets no reply here. It does register alice as U1, and the topic change,
        // which carries no user_name, is then reported as by alice. bob is named by the join event
        // itself.
        assertEquals(listOf("joined=true topic=false by bob", "joined=false topic=true by alice"), sent(2).map { it["text"].asText() })
    }

    @Test
    fun `a dropped RTM connection is connected again`() {
        // The drop is retried until it cuts at least one session, meaning the bot's RTM connection
        // existed when it was dropped.
        for (attempt in 1..50) if (call("_drop")["dropped"].asInt() > 0) break else Thread.sleep(100)
        for (attempt in 1..100) {
            // The push reports how many sessions received it. The loop retries until the
            // reconnected bot is listening again, so the echo cannot be lost in between.
            if (push("""{"type":"message","channel":"C1","user":"U1","text":"/echo back"}""")["sessions"].asInt() > 0) break
            Thread.sleep(100)
        }

        assertEquals("echo: /echo back", sent(1)[0]["text"].asText())
    }
}
