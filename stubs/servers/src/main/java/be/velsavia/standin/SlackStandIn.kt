// Stand-in of Slack's servers on localhost (Slack itself cannot be reached here): the Web API
// methods the Slack client calls, an RTM websocket that pushes events to the connected bot, and
// control calls (paths starting with "_") to push events, click buttons and read what the bot sent.
package be.velsavia.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.glassfish.tyrus.server.Server
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArraySet
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.websocket.CloseReason
import javax.websocket.OnClose
import javax.websocket.OnMessage
import javax.websocket.OnOpen
import javax.websocket.Session
import javax.websocket.server.ServerEndpoint

/**
 * @param interactionUrl The bot's endpoint for interactions (button clicks).
 * @param signingSecret The app's signing secret, with which each interaction is signed as Slack does.
 */
class SlackStandIn(
    port: Int, private val rtmPort: Int, private val interactionUrl: String, private val signingSecret: String
) : JsonServer(port) {
    private val users = mutableMapOf<String, ObjectNode>()
    private val channels = mutableMapOf<String, ObjectNode>()
    private val messages = mutableListOf<ObjectNode>()
    private val rtm = Server("localhost", rtmPort, "/", null, RtmEndpoint::class.java)
    private var lastTs = 0L

    init {
        addUser(BOT_USER, "bot")
    }

    fun startAll(): SlackStandIn {
        rtm.start()
        start()
        return this
    }

    override fun stop() {
        RtmEndpoint.sessions.forEach { it.close() }
        super.stop()
        rtm.stop()
    }

    /**
     * No method here checks a token, whereas Slack answers a call that lacks a valid one with
     * not_authed or invalid_auth.
     */
    override fun route(name: String, params: ObjectNode): JsonNode = when (name) {
        "rtm.connect" -> json(
            "ok" to true, "url" to "ws://localhost:$rtmPort/rtm",
            "self" to json("id" to BOT_USER, "name" to "bot"), "team" to json("id" to "T1", "name" to "team")
        )
        "auth.test" -> json("ok" to true, "user_id" to BOT_USER, "user" to "bot", "team_id" to "T1", "team" to "team")
        "users.info" -> found("user", users[params.text("user")])
        "bots.info" -> json("ok" to true, "bot" to json("id" to params.text("bot"), "user_id" to BOT_USER, "name" to "bot"))
        "channels.info" -> found("channel", channels[params.text("channel")]?.takeUnless { it["is_im"].asBoolean() })
        "conversations.info" -> found("channel", channels[params.text("channel")])
        "conversations.open" -> found("channel", channel("D" + params.text("users"), "", true))
        "chat.postMessage" -> post(params)
        "chat.update" -> update(params)
        "_push" -> push(params)
        "_click" -> click(params)
        "_messages" -> mapper.valueToTree(messages)
        "_drop" -> json("ok" to true, "dropped" to RtmEndpoint.sessions.toList().onEach {
            it.close(CloseReason(CloseReason.CloseCodes.GOING_AWAY, "dropped"))
        }.size)
        else -> json("ok" to false, "error" to "unknown_method")
    }

    private fun found(key: String, value: ObjectNode?) =
        if (value == null) json("ok" to false, "error" to "${key}_not_found") else json("ok" to true, key to value)

    private fun addUser(id: String, name: String) =
        users.getOrPut(id) { json("id" to id, "name" to name, "real_name" to name) }

    private fun channel(id: String, name: String, im: Boolean) =
        channels.getOrPut(id) { json("id" to id, "name" to name, "is_im" to im, "topic" to json("value" to "")) }

    private fun nextTs() = "${++lastTs + System.currentTimeMillis() / 1000 * 1_000_000}".let {
        it.dropLast(6) + "." + it.takeLast(6)
    }

    private fun post(params: ObjectNode): JsonNode {
        val message = json(
            "type" to "message", "channel" to params.text("channel"), "user" to BOT_USER, "bot_id" to "B1",
            "text" to params.text("text"), "ts" to nextTs(), "blocks" to blocks(params)
        )
        messages.add(message)
        return json("ok" to true, "channel" to message["channel"], "ts" to message["ts"], "message" to message)
    }

    private fun update(params: ObjectNode): JsonNode {
        // An unknown ts or channel throws here, so the answer carries the exception's message as
        // its error instead of Slack's message_not_found.
        val message = messages.first { it.text("ts") == params.text("ts") && it.text("channel") == params.text("channel") }
        message.put("text", params.text("text")).set<ObjectNode>("blocks", blocks(params))
        message.set<JsonNode>("edited", json("user" to BOT_USER, "ts" to nextTs()))
        return json("ok" to true, "channel" to message["channel"], "ts" to message["ts"], "text" to message["text"], "message" to message)
    }

    private fun blocks(params: ObjectNode): JsonNode? = params.text("blocks")?.let { mapper.readTree(it) }

    /**
     * Pushes an event to the bot as it is; its user and channel are known from then on, under the
     * names given as "user_name" and "channel_name". A message gets a ts.
     */
    private fun push(event: ObjectNode): JsonNode {
        event.text("user")?.let { addUser(it, event.remove("user_name")?.asText() ?: it.lowercase()) }
        event.text("channel")?.let { channel(it, event.remove("channel_name")?.asText() ?: it, it.startsWith("D")) }
        if (event.text("type") == "message" && !event.has("ts")) event.put("ts", nextTs())
        RtmEndpoint.sessions.forEach { it.basicRemote.sendText(mapper.writeValueAsString(event)) }
        return json("ok" to true, "event" to event, "sessions" to RtmEndpoint.sessions.size)
    }

    /**
     * The user clicks the button titled "button" on the newest message that has it: the
     * interaction goes to the bot as Slack sends it.
     */
    private fun click(params: ObjectNode): JsonNode {
        val title = params.text("button")
        val (message, block, button) = messages.reversed().firstNotNullOf { message ->
            message["blocks"]?.flatMap { block -> (block["elements"] ?: mapper.createArrayNode()).map { Triple(message, block, it) } }
                ?.firstOrNull { it.third["text"]?.text("text")?.endsWith(title!!) == true }
        }
        val payload = json(
            "type" to "block_actions", "user" to json("id" to params.text("user")),
            "channel" to json("id" to message.text("channel")), "message" to message,
            "actions" to mapper.createArrayNode().add(
                json("block_id" to block.text("block_id"), "action_id" to button.text("action_id"))
            )
        )
        val form = "payload=" + URLEncoder.encode(mapper.writeValueAsString(payload), Charsets.UTF_8)
        val timestamp = "${System.currentTimeMillis() / 1000}"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingSecret.toByteArray(), "HmacSHA256")) }
        val signature = "v0=" + mac.doFinal("v0:$timestamp:$form".toByteArray()).joinToString("") { "%02x".format(it) }
        postForm(interactionUrl, form, "X-Slack-Request-Timestamp" to timestamp, "X-Slack-Signature" to signature)
        return json("ok" to true, "action_id" to button.text("action_id"))
    }

    companion object {
        const val BOT_USER = "UBOT"
    }
}

private fun JsonNode.text(name: String): String? = get(name)?.takeUnless { it.isNull }?.asText()

@ServerEndpoint("/rtm")
class RtmEndpoint {
    // Slack's RTM sends a hello event as soon as a connection opens; this endpoint sends nothing
    // until an event is pushed.
    @OnOpen
    fun open(session: Session) {
        sessions.add(session)
    }

    @OnClose
    fun close(session: Session) {
        sessions.remove(session)
    }

    // Every message from the bot is ignored, so a ping gets no pong as it would from Slack.
    @OnMessage
    fun message(text: String) = Unit

    companion object {
        val sessions = CopyOnWriteArraySet<Session>()
    }
}
