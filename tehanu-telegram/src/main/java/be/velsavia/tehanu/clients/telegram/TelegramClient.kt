/*
 * Connects the bot framework to Telegram through a kotlin-telegram-bot Bot that long-polls once
 * start() is called. A single catch-all handler passes every update to handleUpdate, which turns
 * inline queries and chat or callback updates into the framework's update models and hands them to
 * the UpdateDispatcher. Outgoing MessageBuilders become OutboundMessages and are sent through the
 * Bot API call that matches their response kind. Before each send, AccessControl turns a chat UUID
 * or user id into a Telegram id. Replies are converted back into Messages by MessageFactory, with
 * file ids resolved to download URLs. Fields are drawn as text messages with inline keyboards, and
 * each callback query is answered after dispatch, whether dispatch succeeds or throws.
 */
package be.velsavia.tehanu.clients.telegram

import be.velsavia.tehanu.BotServiceProvider
import be.velsavia.tehanu.acl.AccessControl
import be.velsavia.tehanu.clients.Client
import be.velsavia.tehanu.clients.UpdateContext
import be.velsavia.tehanu.clients.UpdateDispatcher
import be.velsavia.tehanu.clients.model.Action
import be.velsavia.tehanu.clients.model.Chat
import be.velsavia.tehanu.clients.model.ChatType
import be.velsavia.tehanu.clients.model.User
import be.velsavia.tehanu.clients.telegram.model.InlineQuery
import be.velsavia.tehanu.clients.telegram.model.InlineQueryResponse
import be.velsavia.tehanu.clients.telegram.model.InlineQueryResult
import be.velsavia.tehanu.clients.telegram.model.InlineQueryUpdate
import be.velsavia.tehanu.clients.telegram.model.InputMediaResponse
import be.velsavia.tehanu.clients.telegram.model.OutboundMessage
import be.velsavia.tehanu.clients.telegram.model.VoiceResponse
import be.velsavia.tehanu.messages.MessageBuilder
import be.velsavia.tehanu.messages.model.ChatUpdate
import be.velsavia.tehanu.messages.model.Location
import be.velsavia.tehanu.messages.model.Message
import be.velsavia.tehanu.messages.model.TextResponse
import be.velsavia.tehanu.view.UserInput
import be.velsavia.tehanu.view.ui.Field
import be.velsavia.tehanu.view.ui.Keyboard

import java.util.UUID

import com.github.kotlintelegrambot.Bot
import com.github.kotlintelegrambot.bot
import com.github.kotlintelegrambot.dispatch
import com.github.kotlintelegrambot.dispatcher.handlers.Handler
import com.github.kotlintelegrambot.entities.InlineKeyboardButton
import com.github.kotlintelegrambot.entities.InlineKeyboardMarkup
import com.github.kotlintelegrambot.entities.Update
import com.github.kotlintelegrambot.entities.Message as TelegramMessage

import org.slf4j.LoggerFactory

/**
 * Telegram client implementation.
 */
class TelegramClient(
    accessToken: String,
    override val name: String,
    override val serviceProvider: BotServiceProvider,
    private val messageFactory: MessageFactory,
    botApiUrl: String = "https://api.telegram.org/"
) : Client {

    /**
     * Declared before the bot property because the bot builder below runs during construction and
     * logs through it.
     */
    val logger = LoggerFactory.getLogger(TelegramClient::class.java)

    /**
     * Looked up on first use rather than at construction, so the provider only needs these
     * services by the time the first update or send happens.
     */
    private val accessControl: AccessControl by lazy { serviceProvider.getService(AccessControl::class) }
    private val dispatcher: UpdateDispatcher by lazy { serviceProvider.getService(UpdateDispatcher::class) }
    private val fileBaseUrl = botApiUrl.removeSuffix("/") + "/file/bot$accessToken/"
    private val bot: Bot = bot {
        logger.info("Creating bot")
        token = accessToken
        apiUrl = botApiUrl
        dispatch {
            // One handler accepts every update, since checkUpdate always returns true, and routes
            // it to handleUpdate. Any Throwable is logged here with its cause and goes no further
            // into the library's dispatch.
            addHandler(object : Handler({ _, update ->
                try {
                    handleUpdate(update)
                } catch (cause: Throwable) {
                    logger.error("Error handling update $update", cause)
                }
            }) {
                override fun checkUpdate(update: Update): Boolean = true
                override val groupIdentifier: String = "GenericHandler"
            })
        }
    }

    override fun start() {
        logger.info("Start polling")
        bot.startPolling()
    }

    /**
     * An inline query result answers its inline query; any other message goes to its user or chat.
     */
    override fun sendMessage(message: MessageBuilder): List<Message> {
        val outbound = OutboundMessage.from(message)
        val response = outbound.response
        if (response is InlineQueryResult) {
            answerInlineQuery(response.id, response.data)
            return emptyList()
        }
        // A user id wins when both ids are set. With neither, requireNotNull throws
        // IllegalArgumentException, so the result always holds exactly one message.
        return listOf(message.userId?.let { sendMessage(it, outbound) }
            ?: sendMessage(requireNotNull(message.chatId) { "message without chat or user" }, outbound))
    }

    /**
     * Maps the framework's chat UUID to Telegram's clientId and throws if AccessControl has no
     * such chat.
     */
    fun sendMessage(chatId: UUID, message: OutboundMessage): Message {
        val chat = accessControl.findChatById(chatId)

        return if (chat != null) {
            doSendMessage(chat.clientId, message)
        } else {
            throw RuntimeException("Chat not found: $chatId")
        }
    }

    /**
     * The lookup only checks that the user is known; the user's id is then used as the Telegram
     * chat id, which addresses their private chat.
     */
    fun sendMessage(userId: Long, message: OutboundMessage): Message {
        val user = accessControl.findUserById(userId)

        return if (user != null) {
            doSendMessage(user.id, message)
        } else {
            throw RuntimeException("User not found: $userId")
        }
    }

    /**
     * Editing takes up to two calls. The text is edited only for a TextResponse, and the keyboard
     * is edited whenever replyMarkup is set. A non-text response with markup therefore changes
     * only the keyboard, and one with neither throws at the end.
     */
    override fun editMessage(chatId: UUID, messageId: Long, newMessage: MessageBuilder): Message {
        val options = OutboundMessage.from(newMessage)
        val text = (options.response as? TextResponse)?.data
        val chat = accessControl.findChatById(chatId)
        if (chat != null) {
            val editedText: TelegramMessage? = if (text != null) {
                bot.editMessageText(
                    chatId = chat.clientId,
                    messageId = messageId,
                    text = text,
                    parseMode = options.parseMode,
                    disableWebPagePreview = options.disableLinkPreview,
                    replyMarkup = options.replyMarkup
                ).first?.body()?.result
                    ?: throw RuntimeException("Cannot retrieve message response")
            } else {
                null
            }
            val editedMarkup: TelegramMessage? = if (options.replyMarkup != null) {
                bot.editMessageReplyMarkup(
                    chat.clientId,
                    editedText?.messageId ?: messageId,
                    replyMarkup = options.replyMarkup
                ).first?.body()?.result
                    ?: throw RuntimeException("Cannot retrieve message response")
            } else {
                null
            }

            // The markup edit's result is preferred because it is the later state of the message.
            return (editedMarkup ?: editedText)?.let {
                messageFactory.createMessage(it)
            } ?: throw RuntimeException("Cannot resolve edited message")
        } else {
            throw RuntimeException("Chat not found: $chatId")
        }
    }

    /**
     * fieldMessage targets a chat with a text response, so sendMessage returns one message and
     * first() takes it.
     */
    override fun renderField(context: UpdateContext, field: Field): Message =
        sendMessage(fieldMessage(context, field)).first()

    override fun redrawField(context: UpdateContext, messageId: Long, field: Field) {
        // Edits the field's earlier message in place, so its message id stays the same.
        editMessage(context.chat.id, messageId, fieldMessage(context, field))
    }

    fun replyAction(action: Action, input: UserInput?) {
        // Answers with the dispatch's feedback text and alert flag when there is input. When input
        // is null or that call returns null, it answers without text, so the callback query is
        // still answered.
        if (input == null || bot.answerCallbackQuery(
                callbackQueryId = action.id,
                text = input.getFeedbackMessage(),
                showAlert = input.isAlert()
            ) == null
        ) {
            bot.answerCallbackQuery(callbackQueryId = action.id)
        }
    }

    fun sendLocation(chatId: UUID, location: Location): Message {
        val chat = accessControl.findChatById(chatId)
        return if (chat != null) {
            bot.sendLocation(
                chatId = chat.clientId,
                longitude = location.longitude,
                latitude = location.latitude
            ).first?.body()?.result?.let {
                messageFactory.createMessage(it)
            } ?: throw RuntimeException("Cannot retrieve message response")
        } else {
            throw RuntimeException("Chat not found: $chatId")
        }
    }

    internal fun handleUpdate(update: Update) {
        when {
            // Inline queries have no message or chat, so they take a separate path; callback
            // queries carry the keyboard's message and share the chat path.
            update.inlineQuery != null -> handleInlineQueryUpdate(update)
            update.callbackQuery != null -> {
                // callback query is sent after a user interacts with an inline keyboard,
                // we will process this event in the 'handleChatUpdate' that is more generic
                handleChatUpdate(update)
            }
            else -> handleChatUpdate(update)
        }
    }

    private fun handleInlineQueryUpdate(update: Update) {
        // The !! holds because handleUpdate calls this only when inlineQuery is set.
        val internalInlineQuery = update.inlineQuery!!.let {
            InlineQuery(it.id, it.query, it.offset)
        }
        // No chat exists for an inline query, so the user is registered without one.
        val user = resolveUser(update, null)
        val tehanuUpdate = InlineQueryUpdate.new(update.updateId, user, internalInlineQuery)
        try {
            dispatcher.dispatch(this, tehanuUpdate)
        } catch (cause: Exception) {
            // Logged without the cause and rethrown, so the generic handler logs the full stack
            // trace.
            logger.error("error processing inline query: $internalInlineQuery")
            throw cause
        }
    }

    // Sent by an inline query handler's InlineQueryResult, whose id is the inline query's.
    private fun answerInlineQuery(inlineQueryId: String, response: InlineQueryResponse) {
        bot.answerInlineQuery(
            inlineQueryId = inlineQueryId,
            results = response.results,
            nextOffset = response.nextOffset,
            isPersonal = response.personal
        )
    }

    private fun handleChatUpdate(update: Update) {
        // The message comes from, in order: a new message, the message holding the pressed
        // keyboard, or an edited message. For an edit, botMessage and editedMessage are both built
        // from the same Telegram message.
        val message = update.message
            ?: update.callbackQuery?.message
                ?: update.editedMessage
                ?: throw RuntimeException("Message not found")
        val botMessage = messageFactory.createMessage(message)
        val editedMessage = update.editedMessage?.let {
            messageFactory.createMessage(it)
        }
        // The chat is resolved first so that the user can be registered in it.
        val chat = resolveChat(message)
        val user = resolveUser(update, chat)
        // The callback data is the button id that fieldMessage set as callbackData.
        val action = update.callbackQuery?.let {
            Action(it.id, it.data)
        }
        val tehanuUpdate = ChatUpdate(update.updateId, user, chat, botMessage, editedMessage, action)
        // The inner catch logs the message that failed. The outer catch also covers Errors: it
        // answers the callback query without feedback and then rethrows, so the button press never
        // stays unanswered.
        val state = try {
            try {
                dispatcher.dispatch(this, tehanuUpdate)
            } catch (cause: Exception) {
                logger.error("error processing message: $botMessage")
                throw cause
            }
        } catch (cause: Throwable) {
            action?.let {
                this.replyAction(
                    action = it,
                    input = null
                )
            }
            throw cause
        }
        // On success, the feedback comes from the input in the state that the dispatcher returns.
        action?.let {
            this.replyAction(
                action = it,
                input = state?.input
            )
        }
    }

    /**
     * AccessControl registers the chat if it is unseen and returns the Chat, whose id is the UUID
     * used by later sends and edits.
     */
    private fun resolveChat(message: TelegramMessage): Chat = accessControl.addChatIfRequired(Chat.new(
        this.name,
        message.chat.id,
        ChatType.from(message.chat.type),
        message.chat.title,
        message.chat.description
    ))

    private fun resolveUser(update: Update, chat: Chat?): User {
        // For a callback update, update.message is null, so callbackQuery.from gives the user who
        // pressed the button rather than the author of the keyboard message.
        val user = update.message?.from
            ?: update.callbackQuery?.from
                ?: update.inlineQuery?.from
                    ?: update.editedMessage?.from
                    ?: throw RuntimeException("User not found")
        val newUser = User(
            id = user.id,
            userName = user.username,
            firstName = user.firstName,
            lastName = user.lastName
        )
        // With a chat, the user is registered in that chat; otherwise, as for inline queries, the
        // user is registered alone.
        return chat?.let { accessControl.addUserIfRequired(it, newUser) } ?: accessControl.addUserIfRequired(newUser)
    }

    /** Sends by the response's kind: a voice, a media of the kind its flag tells, else a text. */
    private fun doSendMessage(chatId: Long, options: OutboundMessage): Message {
        // The first true flag picks the media call, in the order photo, audio, video, document,
        // animation. All five references are called with the same positional arguments, so they
        // must share that parameter list.
        val sendMedia = when {
            options.isPhoto -> bot::sendPhoto
            options.isAudio -> bot::sendAudio
            options.isVideo -> bot::sendVideo
            options.isDocument -> bot::sendDocument
            options.isAnimation -> bot::sendAnimation
            else -> null
        }
        // Voice is checked before the media flags, and a response with no flag set is sent as
        // text.
        val response = if (options.isVoice) options.response<VoiceResponse>().let {
            bot.sendVoice(chatId, it.data, it.caption, it.duration, options.disableNotification, options.replyToMessageId, options.replyMarkup)
        } else if (sendMedia != null) options.response<InputMediaResponse>().data.let {
            sendMedia(chatId, it.media, it.caption, options.disableNotification, options.replyToMessageId, options.replyMarkup)
        } else bot.sendMessage(
            chatId = chatId,
            text = options.response<TextResponse>().data,
            parseMode = options.parseMode,
            disableWebPagePreview = options.disableLinkPreview,
            disableNotification = options.disableNotification,
            replyToMessageId = options.replyToMessageId,
            replyMarkup = options.replyMarkup
        )

        // The first element of the pair holds the HTTP response; a missing body or result throws.
        return response.first?.body()?.result
            ?.let { messageFactory.createMessage(it) }
            ?: throw RuntimeException("Cannot retrieve message response")
    }

    /** A Telegram message with its files' URLs, from their paths that the Bot API gives. */
    private fun MessageFactory.createMessage(message: TelegramMessage): Message = createMessage(message, ::fileUrl)

    /**
     * Resolves a file id to its path through getFile and appends it to fileBaseUrl, for example
     * base + "photos/file_1.jpg". It throws when no path comes back, and MessageFactory calls it
     * once for each file it resolves.
     */
    private fun fileUrl(fileId: String): String = bot.getFile(fileId).first?.body()?.result?.filePath
        ?.let { fileBaseUrl + it } ?: throw RuntimeException("File not found: $fileId")

    /**
     * A field's help message with its keyboard as an inline keyboard, whose callback data are the
     * buttons' ids.
     */
    private fun fieldMessage(context: UpdateContext, field: Field): MessageBuilder {
        // Only the first Keyboard control of the field is drawn.
        val keyboard = field.findControlsByType(Keyboard::class).firstOrNull()
        return context.createMessageBuilder()
            .forChat(context.chat.id)
            .text(field.helpMessage ?: "", *field.helpMessageArgs.toTypedArray())
            .option("replyMarkup", keyboard?.let {
                // Buttons are split into rows of lineLength, or DEFAULT_LINE_LENGTH when none is
                // set. Seven buttons with the default give rows of 3, 3 and 1. Without a keyboard,
                // replyMarkup is null.
                InlineKeyboardMarkup(it.buttons().map { button ->
                    InlineKeyboardButton(button.title(), callbackData = button.id.toString())
                }.chunked(it.lineLength ?: DEFAULT_LINE_LENGTH))
            })
    }

    companion object {
        /**
         * Buttons per row when a keyboard sets no lineLength.
         */
        private const val DEFAULT_LINE_LENGTH = 3
    }
}
