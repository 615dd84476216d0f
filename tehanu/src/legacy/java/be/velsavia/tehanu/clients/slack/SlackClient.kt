/*
 * Connects Tehanu to Slack by three routes. An RTM websocket feeds raw events into processUpdate,
 * and an HTTP endpoint feeds signature-checked interaction payloads into the same method.
 * sendMessage and editMessage post through the Web API. processUpdate picks a parser by the
 * payload type; each parser resolves the chat and user through API lookups and hands a ChatUpdate
 * to tehanu.handleUpdate. Slack string ids get random numeric ids, kept in a memory slot, and
 * reverseId maps them back for outgoing calls, so a chat or message must have been seen before it
 * can be addressed. initialize must run before anything else.
 */
package be.velsavia.tehanu.clients.slack

import be.velsavia.tehanu.acl.AccessControl
import be.velsavia.tehanu.clients.slack.model.Options
import be.velsavia.tehanu.messages.Client
import be.velsavia.tehanu.messages.State
import be.velsavia.tehanu.messages.Tehanu
import be.velsavia.tehanu.messages.model.Action
import be.velsavia.tehanu.messages.model.Chat
import be.velsavia.tehanu.messages.model.ChatType
import be.velsavia.tehanu.messages.model.ChatUpdate
import be.velsavia.tehanu.messages.model.Location
import be.velsavia.tehanu.messages.model.Message
import be.velsavia.tehanu.messages.model.MessageOptions
import be.velsavia.tehanu.messages.model.User
import be.velsavia.tehanu.store.Memory
import be.velsavia.tehanu.view.UserInput

import com.github.seratch.jslack.Slack
import com.github.seratch.jslack.api.methods.MethodsClient
import com.github.seratch.jslack.api.methods.response.channels.ChannelsSetTopicResponse
import com.github.seratch.jslack.api.model.event.ChannelCreatedEvent
import com.github.seratch.jslack.api.model.event.ChannelDeletedEvent
import com.github.seratch.jslack.api.model.event.ChannelRenameEvent
import com.github.seratch.jslack.api.model.event.Event
import com.github.seratch.jslack.api.model.event.MemberJoinedChannelEvent
import com.github.seratch.jslack.api.model.event.MemberLeftChannelEvent
import com.github.seratch.jslack.api.rtm.RTMClient
import com.github.seratch.jslack.app_backend.SlackSignature
import com.github.seratch.jslack.common.json.GsonFactory
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Random
import java.util.UUID

import javax.websocket.CloseReason

import kotlin.concurrent.timer
import kotlin.io.buffered
import kotlin.io.readText

import org.slf4j.LoggerFactory

class SlackClient(
    memory: Memory,
    override val name: String,
    private val accessToken: String,
    signingSecret: String,
    private val httpServerPort: Int,
    private val httpServerEndpoint: String,
    private val accessControl: AccessControl,
    private val messageFactory: MessageFactory
) : Client {

    private val logger = LoggerFactory.getLogger(SlackClient::class.java)
    private val gson = GsonFactory.createSnakeCase(Slack().httpClient.config)
    private val signatureVerifier = SlackSignature.Verifier(SlackSignature.Generator(signingSecret))
    /**
     * The map lives in a memory slot. Every += replaces the whole map and writes it back through
     * the delegate.
     */
    private var clientIds: Map<String, Long> by memory.slot(CLIENT_IDS_SLOT, mapOf<String, Long>())
    private lateinit var tehanu: Tehanu
    /**
     * The RTM close handler sets this flag and the reconnect timer clears it, on different
     * threads, so it is volatile.
     */
    @Volatile
    private var reconnect = false
    /**
     * Assigned in initSlackHandler. The reconnect timer reads it, so initSlackHandler must run
     * before initReconnectMonitor.
     */
    private lateinit var client: RTMClient

    /**
     * tehanu is set first because updates can arrive as soon as the RTM client connects or the
     * HTTP server starts.
     */
    override fun initialize(tehanu: Tehanu) {
        this.tehanu = tehanu
        initSlackHandler()
        initHttpServer()
        initReconnectMonitor()
    }

    override fun sendMessage(
        chatId: UUID,
        text: String,
        options: MessageOptions?
    ): Message {

        // Any MessageOptions other than Options is refused with IllegalArgumentException before
        // any API call is made.
        require(options == null || options is Options)

        // chat.clientId is a numeric id that reverseId turns back into the Slack channel string. A
        // chat unknown to AccessControl fails with RuntimeException.
        return accessControl.findChatById(chatId)?.let { chat ->

            @Suppress("RemoveExplicitTypeArguments")
            val response = api().chatPostMessage { req ->
                req.channel(reverseId(chat.clientId))
                    .text(text)
                    .mrkdwn((options as Options?)?.markdown ?: true)
                    .unfurlLinks(options?.displayLinkPreview ?: true)
                    .blocks((options as Options?)?.blocks)
            }
            // The posted message's ts becomes its numeric id through id(). Recording it lets
            // editMessage later map messageId back to the ts.
            val message = response.message

            messageFactory.createMessage(message.ts.id(), message)
        } ?: throw RuntimeException("chat not found: $chatId")
    }

    override fun sendMessage(
        userId: Long,
        text: String,
        options: MessageOptions?
    ): Message {

        require(options == null || options is Options)

        // Opening a conversation with the one user gives the direct-message channel to post into.
        // reverseId throws if the user's numeric id was never recorded.
        val channel = api().conversationsOpen {
            it.users(listOf(reverseId(userId)))
        }.let { response ->
            response.channel
        }

        @Suppress("RemoveExplicitTypeArguments")
        val response = api().chatPostMessage { request ->
            request.channel(channel.id)
                .text(text)
                .mrkdwn((options as Options?)?.markdown ?: true)
                .unfurlLinks(options?.displayLinkPreview ?: true)
                .blocks((options as Options?)?.blocks)
        }
        val message = response.message

        // The new message's ts gets a numeric id the same way as in the chat overload.
        return messageFactory.createMessage(message.ts.id(), message)
    }

    override fun editMessage(
        chatId: UUID,
        messageId: Long,
        text: String?,
        options: MessageOptions?
    ): Message {

        require(options == null || options is Options)

        // An unknown chat fails with RuntimeException, and an unknown messageId fails in reverseId
        // before the update is sent.
        return accessControl.findChatById(chatId)?.let { chat ->

            @Suppress("RemoveExplicitTypeArguments")
            val response = api().chatUpdate { req ->
                req.channel(reverseId(chat.clientId))
                    .ts(reverseId(messageId))
                    .asUser(true)
                    .text(text)
                    .blocks((options as Options?)?.blocks)
            }
            val message = response.message

            // The caller's messageId is reused rather than recomputed, which gives the same value
            // because ts.id() finds the mapping stored when the message was posted.
            messageFactory.createMessage(messageId, message)
        } ?: throw RuntimeException("chat not found: $chatId")
    }

    override fun replyAction(action: Action, input: UserInput?) {
    }

    override fun createInput(state: State): UserInput {
        // Every input form for this client is an ActionsInput over the given state.
        return ActionsInput(state)
    }

    override fun sendLocation(chatId: UUID, location: Location): Message {
        TODO("not implemented")
    }

    /**
     * Converts a Slack update to a ChatUpdate and sends it to Tehanu.
     */
    private fun processUpdate(jsonUpdate: String) {

        // The payload is parsed once into a JsonObject so its type can be read before it is mapped
        // to a Slack model.
        val update = gson.fromJson(jsonUpdate, JsonObject::class.java)
        // The table is rebuilt on each call. A payload whose type is not listed is silently
        // ignored.
        val handlers = mapOf<String, (JsonObject) -> ChatUpdate>(
            "message" to ::handleMessage,
            "block_actions" to ::handleBlockActions,
            "member_joined_channel" to ::handleEvent,
            "member_left_channel" to ::handleEvent,
            "channel_rename" to ::handleEvent,
            "channel_deleted" to ::handleEvent,
            "channel_created" to ::handleEvent
        )

        handlers[update["type"].asString]?.let { handler ->
            tehanu.handleUpdate(this, handler(update))
        }
    }

    /**
     * Parses a Slack Message into a ChatUpdate.
     */
    @Suppress("RemoveExplicitTypeArguments")
    private fun handleMessage(jsonUpdate: JsonObject): ChatUpdate {

        // The whole payload maps onto a Slack Message, and subtype decides how it is read.
        val message = gson.fromJson(
            jsonUpdate,
            com.github.seratch.jslack.api.model.Message::class.java
        )

        @Suppress("IMPLICIT_CAST_TO_ANY")
        val update = when(message.subtype) {
            "bot_message" -> {
                // For bot_message the sender comes from botId through botsInfo, not from a user
                // id.
                val chat = resolveChat(message.channel)
                val user = resolveBotUser(message.botId)
                ChatUpdate.new(chat, user, messageFactory.createMessage(message.ts.id(), message))
            }
            "channel_topic" -> {
                val chat = resolveChat(message.channel)
                val user = resolveUser(message.user)
                // ts is read from the raw JSON, and the payload is read again as
                // ChannelsSetTopicResponse so the factory gets the topic fields.
                val messageId = jsonUpdate["ts"].asString.id()
                val content = gson.fromJson(jsonUpdate, ChannelsSetTopicResponse::class.java)
                ChatUpdate.new(chat, user, messageFactory.createMessage(messageId, message.subtype, content))
            }
            // A null subtype is an ordinary user message. Any other subtype not listed here
            // throws.
            null -> {
                val chat = resolveChat(message.channel)
                val user = resolveUser(message.user)
                ChatUpdate.new(chat, user, messageFactory.createMessage(message.ts.id(), message))
            }
            else -> throw RuntimeException("Unhandled message subtype: ${message.subtype}")
        }

        // Every branch either builds a ChatUpdate or throws, so this cast holds.
        return update as ChatUpdate
    }

    /**
     * Parses a Slack Message and a User Action into a ChatUpdate.
     */
    private fun handleBlockActions(jsonUpdate: JsonObject): ChatUpdate {

        // Only the first entry of actions is used. Any further actions in the same payload are
        // ignored.
        val action = jsonUpdate.getAsJsonArray("actions").let { it[0] }.asJsonObject
        val message = gson.fromJson(
            jsonUpdate.getAsJsonObject("message"),
            com.github.seratch.jslack.api.model.Message::class.java
        )
        // Interaction payloads nest channel and user as objects with an id, unlike RTM messages,
        // which give plain id strings.
        val chat = resolveChat(jsonUpdate.getAsJsonObject("channel")["id"].asString)
        val user = resolveUser(jsonUpdate.getAsJsonObject("user")["id"].asString)
        val messageUpdate = messageFactory.createMessage(message.ts.id(), message)
        // block_id and action_id identify the clicked element for the input form.
        val chatAction = Action(
            action["block_id"].asString,
            action["action_id"].asString
        )

        @Suppress("RemoveExplicitTypeArguments")
        return ChatUpdate.new(chat, user, messageUpdate, action = chatAction)
    }

    /**
     * Parses an Event into a ChatUpdate.
     */
    private fun handleEvent(jsonUpdate: JsonObject): ChatUpdate {

        // The keys must match the event entries in processUpdate's table, or the event fails here
        // with RuntimeException.
        val eventTypes = mapOf(
            "member_joined_channel" to MemberJoinedChannelEvent::class.java,
            "member_left_channel" to MemberLeftChannelEvent::class.java,
            "channel_rename" to ChannelRenameEvent::class.java,
            "channel_deleted" to ChannelDeletedEvent::class.java,
            "channel_created" to ChannelCreatedEvent::class.java
        )

        val eventType = jsonUpdate["type"].asString
        val type = eventTypes[eventType] ?: throw RuntimeException("Unsupported event type: $eventType")
        // Gson builds the concrete event class, and the when below then picks its branch by that
        // class.
        val event: Event = gson.fromJson(jsonUpdate, type)

        @Suppress("RemoveExplicitTypeArguments")
        return when(event) {
            is MemberJoinedChannelEvent -> {
                val chat = resolveChat(event.channel)
                val user = resolveUser(event.user)
                // Events have no ts, so the message id is the current time in milliseconds instead
                // of a mapped id.
                val update = messageFactory.createMessage(System.currentTimeMillis(), eventType, event)
                ChatUpdate.new(chat, user, update)
            }
            is MemberLeftChannelEvent -> {
                val chat = resolveChat(event.channel)
                val user = resolveUser(event.user)
                val update = messageFactory.createMessage(System.currentTimeMillis(), eventType, event)
                ChatUpdate.new(chat, user, update)
            }
            is ChannelRenameEvent -> {
                // Rename and create events carry the channel as an object, while the other events
                // carry only its id string.
                val chat = resolveChat(event.channel.id)
                val update = messageFactory.createMessage(System.currentTimeMillis(), eventType, event)
                // Rename and delete events carry no acting user, so the update has a null user.
                ChatUpdate.new(chat, null, update)
            }
            is ChannelDeletedEvent -> {
                val chat = resolveChat(event.channel)
                val update = messageFactory.createMessage(System.currentTimeMillis(), eventType, event)
                ChatUpdate.new(chat, null, update)
            }
            is ChannelCreatedEvent -> {
                val chat = resolveChat(event.channel.id)
                // For a created channel, the acting user is the channel's creator.
                val user = resolveUser(event.channel.creator)
                val update = messageFactory.createMessage(System.currentTimeMillis(), eventType, event)
                ChatUpdate.new(chat, user, update)
            }
            else -> throw RuntimeException("Unsupported event type: $eventType")
        }
    }

    /**
     * Creates a new Slack public API client for the configured bot's access
     * token.
     */
    private fun api(): MethodsClient {

        // A new Slack instance and methods client is built on every call, with the bot token.
        @Suppress("UnnecessaryVariable")
        val client = Slack().methods(accessToken)

        return client
    }

    /**
     * Get data for the specified user.
     */
    private fun userInfo(userId: String): com.github.seratch.jslack.api.model.User {

        // includeLocale(true) asks Slack to include the user's locale in the result.
        return api().usersInfo { it.user(userId).includeLocale(true) }.user
    }

    /**
     * Loads information about a Slack user from its user Id.
     */
    private fun resolveUser(userId: String): User {

        val slackUser = userInfo(userId)

        // The numeric user id comes from id(), so the same Slack user always gets the same number.
        return User(
            id = slackUser.id.id(),
            username = slackUser.name,
            name = slackUser.realName,
            emojiStatus = null
        )
    }

    /**
     * Resolves information about the specified bot Id and returns a user
     * object.
     */
    private fun resolveBotUser(botId: String): User {

        @Suppress("RemoveExplicitTypeArguments")
        val botUser = api().botsInfo { req ->
            req.bot(botId)
        }.let { response ->
            response.bot
        }
        // A bot becomes a User under its userId, which is mapped through id() like any user.
        return User(
            id = botUser.userId.id(),
            username = botUser.name,
            name = null,
            emojiStatus = null
        )
    }

    /**
     * Loads information about a Slack channel from its channel Id, falling
     * back to the conversations API.
     */
    private fun resolveChat(channelId: String): Chat {

        val channelResponse = api().channelsInfo { req ->
            req.channel(channelId).includeLocale(true)
        }

        // When channels.info is not ok, the same lookup is made through conversations.info, which
        // fills the chat the same way.
        return if (channelResponse.isOk) {
            channelResponse.channel.let { channel ->

                @Suppress("RemoveExplicitTypeArguments")
                Chat.new(
                    client = name,
                    clientId = channelId.id(),
                    type = if (channel.isIm) ChatType.PRIVATE else ChatType.GROUP,
                    name = channel.name,
                    description = channel.topic?.value
                )
            }
        } else {
            api().conversationsInfo {
                it.channel(channelId).includeLocale(true)
            }.channel.let { channel ->

                @Suppress("RemoveExplicitTypeArguments")
                Chat.new(
                    client = name,
                    clientId = channelId.id(),
                    type = if (channel.isIm) ChatType.PRIVATE else ChatType.GROUP,
                    name = channel.name,
                    description = channel.topic?.value
                )
            }
        }
    }

    /**
     * Get or create a numeric id for the specified Slack Id.
     */
    @Synchronized
    private fun String.id(): Long {

        return clientIds[this] ?: (Random().nextLong()).let { id ->
            clientIds += (this to id)
            id
        }
    }

    /**
     * Returns the Slack Id linked to the specified numeric ID.
     */
    private fun reverseId(id: Long): String {

        // The search is linear over all mappings and returns the first entry whose value equals
        // id. An id with no mapping throws.
        return clientIds.entries.firstOrNull {
            it.value == id
        }?.let {
            it.key
        } ?: throw RuntimeException("id not found: $id")
    }

    /**
     * Initialize handlers for Slack messages.
     */
    private fun initSlackHandler() {

        logger.info("initializing slack handler")

        // The RTM client is created and kept in client so the reconnect timer can call reconnect
        // on it.
        client = Slack().rtm(accessToken)
        // Every RTM frame goes to processUpdate as raw JSON.
        client.addMessageHandler(this::processUpdate)
        client.addCloseHandler {
            // Only NORMAL_CLOSURE is treated as final. Any other close code sets the flag that the
            // timer acts on.
            when(it.closeCode) {
                CloseReason.CloseCodes.NORMAL_CLOSURE -> {
                    logger.info("connection closed gracefully")
                }
                else -> {
                    logger.info("connection closed, trying to reconnect")
                    reconnect = true
                }
            }
        }
        client.connect()

        logger.info("slack connected")
    }

    /**
     * Initialize handlers for HTTP requests; a request without Slack's valid signature for the
     * signing secret is refused.
     */
    private fun initHttpServer() {

        logger.info("initializing interaction HTTP server")
        // The server listens on every interface at httpServerPort, with the default backlog.
        val server = HttpServer.create(
            InetSocketAddress(httpServerPort),
            0
        )

        server.createContext(httpServerEndpoint) { msg: HttpExchange ->

            val encodedData = msg.requestBody.reader().buffered().readText()
            if (!signatureVerifier.isValid(msg.requestHeaders.getFirst(SlackSignature.HeaderNames.X_SLACK_REQUEST_TIMESTAMP),
                    encodedData, msg.requestHeaders.getFirst(SlackSignature.HeaderNames.X_SLACK_SIGNATURE))) {
                // A missing or failed signature gets 401 with no body, and the payload is never
                // processed.
                msg.sendResponseHeaders(401, -1)
                msg.close()
                return@createContext
            }
            // The body is a URL-encoded form, so it is decoded first, and the JSON is taken from
            // after "payload=".
            val jsonData = URLDecoder.decode(encodedData, "UTF-8")
                .substringAfter("payload=")

            // The update is handled before Slack gets its response, so a slow handler delays the
            // 200.
            processUpdate(jsonData)

            msg.responseHeaders.add("Content-Type", "application/json")
            // A response length of 0 means chunked output, and closing right away sends an empty
            // body.
            msg.sendResponseHeaders(200, 0)
            msg.close()
        }
        server.start()
    }

    /**
     * Initialize the timer responsible to check if the connection to Slack
     * has been closed and schedule a reconnection.
     */
    private fun initReconnectMonitor() {
        logger.info("initializing reconnect monitor")
        // The check runs every RECONNECT_PERIOD ms, starting immediately, on a daemon thread that
        // does not keep the JVM alive.
        timer(
            name = "Slack Reconnect Monitor",
            daemon = true,
            initialDelay = 0,
            period = RECONNECT_PERIOD
        ) {
            if (reconnect) {
                try {
                    client.reconnect()
                    // The flag is cleared only after a reconnect succeeds. A failure leaves it
                    // set, so the next run 5,000 ms later tries again.
                    reconnect = false
                } catch (cause: Exception) {
                    logger.error("cannot reconnect, trying again in $RECONNECT_PERIOD ms", cause)
                }
            }
        }
    }

    companion object {

        /**
         * This slot key holds the Slack-id-to-number map in Memory.
         */
        private const val CLIENT_IDS_SLOT = "SlackClient::clientsId"
        private const val RECONNECT_PERIOD = 5_000L
    }
}
