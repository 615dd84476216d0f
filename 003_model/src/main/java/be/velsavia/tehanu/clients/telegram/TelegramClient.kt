package be.velsavia.tehanu.clients.telegram

import be.velsavia.tehanu.acl.AccessControl
import be.velsavia.tehanu.clients.telegram.model.Options
import be.velsavia.tehanu.messages.Client
import be.velsavia.tehanu.messages.State
import be.velsavia.tehanu.messages.Tehanu
import be.velsavia.tehanu.messages.model.Action
import be.velsavia.tehanu.messages.model.Chat
import be.velsavia.tehanu.messages.model.ChatType
import be.velsavia.tehanu.messages.model.ChatUpdate
import be.velsavia.tehanu.messages.model.InlineQuery
import be.velsavia.tehanu.messages.model.InlineQueryResponse
import be.velsavia.tehanu.messages.model.InlineQueryUpdate
import be.velsavia.tehanu.messages.model.Location
import be.velsavia.tehanu.messages.model.Message
import be.velsavia.tehanu.messages.model.MessageOptions
import be.velsavia.tehanu.messages.model.User
import be.velsavia.tehanu.view.UserInput

import java.util.UUID

import me.ivmg.telegram.Bot
import me.ivmg.telegram.bot
import me.ivmg.telegram.dispatch
import me.ivmg.telegram.dispatcher.handlers.Handler
import me.ivmg.telegram.entities.Update
import me.ivmg.telegram.entities.Message as TelegramMessage

import org.slf4j.LoggerFactory

/**
 * Telegram client implementation.
 */
class TelegramClient(
    accessToken: String,
    override val name: String,
    private val messageFactory: MessageFactory,
    private val accessControl: AccessControl
) : Client {

    val logger = LoggerFactory.getLogger(TelegramClient::class.java)

    private lateinit var tehanu: Tehanu
    private val bot: Bot = bot {
        logger.info("Creating bot")
        token = accessToken
        dispatch {
            // Every update goes to this one handler, and errors are logged here rather than
            // propagating into the dispatcher.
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

    override fun initialize(tehanu: Tehanu) {
        // Tehanu must be assigned before polling starts, because handled updates read the lateinit
        // property.
        this.tehanu = tehanu
        logger.info("Start polling")
        bot.startPolling()
    }

    override fun sendMessage(chatId: UUID, text: String, options: MessageOptions?): Message {
        val chat = accessControl.findChatById(chatId)

        // The chat must be known to access control; its clientId is the id sent to Telegram.
        return if (chat != null) {
            doSendMessage(chat.clientId, text, options)
        } else {
            throw RuntimeException("Chat not found: $chatId")
        }
    }

    override fun sendMessage(userId: Long, text: String, options: MessageOptions?): Message {
        val user = accessControl.findUserById(userId)

        return if (user != null) {
            // The user's own id is passed as the target chat id.
            doSendMessage(user.id, text, options)
        } else {
            throw RuntimeException("User not found: $userId")
        }
    }

    override fun editMessage(chatId: UUID, messageId: Long, text: String?, options: MessageOptions?): Message {
        // Options other than the Telegram Options type fail with IllegalArgumentException.
        require(options == null || options is Options)
        val chat = accessControl.findChatById(chatId)
        if (chat != null) {
            val editedText: TelegramMessage? = if (text != null) {
                bot.editMessageText(
                    chatId = chat.clientId,
                    messageId = messageId,
                    text = text,
                    parseMode = (options as? Options)?.parseMode,
                    disableWebPagePreview = options != null && !options.displayLinkPreview,
                    replyMarkup = (options as? Options)?.replyMarkup
                ).first?.body()?.result
                    ?: throw RuntimeException("Cannot retrieve message response")
            } else {
                null
            }
            // If the text was edited, the markup edit targets the message id that edit returned;
            // otherwise it targets the given id.
            val editedMarkup: TelegramMessage? = if ((options as? Options)?.replyMarkup != null) {
                bot.editMessageReplyMarkup(
                    chat.clientId,
                    editedText?.messageId ?: messageId,
                    replyMarkup = (options as Options).replyMarkup
                ).first?.body()?.result
                    ?: throw RuntimeException("Cannot retrieve message response")
            } else {
                null
            }

            // The markup edit result wins over the text edit result. With neither text nor reply
            // markup, nothing is edited and this throws.
            return (editedMarkup ?: editedText)?.let {
                messageFactory.createMessage(it)
            } ?: throw RuntimeException("Cannot resolve edited message")
        } else {
            throw RuntimeException("Chat not found: $chatId")
        }
    }

    override fun replyAction(action: Action, input: UserInput?) {
        // Input is null both when there is no input and after a failed update. A feedback answer
        // that returns null is retried as a plain answer, so every callback query gets exactly one
        // successful answer attempt path.
        if (input == null || bot.answerCallbackQuery(
                callbackQueryId = action.id,
                text = input.feedbackMessage,
                showAlert = input.isAlert
            ) == null
        ) {
            bot.answerCallbackQuery(callbackQueryId = action.id)
        }
    }

    override fun sendLocation(chatId: UUID, location: Location): Message {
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

    override fun createInput(state: State): UserInput = InlineKeyboardInput(state)

    internal fun handleUpdate(update: Update) {
        when {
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
        // Only reached from handleUpdate when inlineQuery is non-null.
        val internalInlineQuery = update.inlineQuery!!.let {
            InlineQuery(it.id, it.query, it.offset)
        }
        val user = resolveUser(update)
        val tehanuUpdate = InlineQueryUpdate(update.updateId, user, internalInlineQuery)
        val state = try {
            tehanu.handleUpdate(this, tehanuUpdate)
        } catch (cause: Exception) {
            logger.error("error processing inline query: $internalInlineQuery")
            throw cause
        }
        // Nothing is answered when the state or its inline query response is null.
        state?.inlineQueryResponse?.let { iqr: InlineQueryResponse ->
            bot.answerInlineQuery(
                inlineQueryId = internalInlineQuery.id,
                results = iqr.results,
                nextOffset = iqr.nextOffset,
                isPersonal = iqr.personal
            )
        }
    }

    private fun handleChatUpdate(update: Update) {
        val message = update.message
            ?: update.callbackQuery?.message
                ?: throw RuntimeException("Message not found")
        val botMessage = messageFactory.createMessage(message)
        val editedMessage = update.editedMessage?.let {
            messageFactory.createMessage(it)
        }
        val chat = resolveChat(message)
        val user = resolveUser(update)
        val action = update.callbackQuery?.let {
            Action(it.id, it.data)
        }
        val tehanuUpdate = ChatUpdate(update.updateId, user, chat, botMessage, editedMessage, action)
        // The inner catch only logs the failing message and rethrows. The outer one catches any
        // Throwable so a pressed button is still answered without feedback before the error
        // reaches the dispatcher handler.
        val state = try {
            try {
                tehanu.handleUpdate(this, tehanuUpdate)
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
        action?.let {
            this.replyAction(
                action = it,
                input = state?.input
            )
        }
    }

    private fun resolveChat(message: TelegramMessage): Chat = Chat.new(
        this.name,
        message.chat.id,
        ChatType.from(message.chat.type),
        message.chat.title,
        message.chat.description
    )

    private fun resolveUser(update: Update): User {
        // Callback updates carry no top-level message, so the user is the callback sender, the one
        // who pressed the button, not the author of the attached message.
        val user = update.message?.from
            ?: update.callbackQuery?.from
                ?: update.inlineQuery?.from
                    ?: throw RuntimeException("User not found")
        return User(
            id = user.id,
            username = user.username,
            firstName = user.firstName,
            lastName = user.lastName
        )
    }

    private fun doSendMessage(chatId: Long, text: String, options: MessageOptions?): Message {
        require(options == null || options is Options)
        val response = bot.sendMessage(
            chatId = chatId,
            text = text,
            parseMode = (options as? Options)?.parseMode,
            disableWebPagePreview = options != null && !options.displayLinkPreview,
            replyMarkup = (options as? Options)?.replyMarkup
        )

        // A missing response or an empty result throws instead of returning a partial message.
        return response.first?.body()?.result
            ?.let { messageFactory.createMessage(it) }
            ?: throw RuntimeException("Cannot retrieve message response")
    }
}
