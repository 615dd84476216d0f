/*
 * Connects a Telegram bot to the chat, user and command handling. One catch-all handler sends
 * every incoming update to handleUpdate. That method converts the message, registers the chat and
 * user through accessControl and finds any active context. It then either starts the first
 * matching listener or passes the message to the pending context as input. The outgoing methods
 * turn an internal UUID chat id into its Telegram id before calling the bot, and they wrap
 * responses through messageService.
 */
package be.velsavia.tehanu.domain

import be.velsavia.tehanu.domain.model.Chat
import be.velsavia.tehanu.domain.model.Location
import be.velsavia.tehanu.domain.model.Message
import be.velsavia.tehanu.domain.model.User
import me.ivmg.telegram.Bot
import me.ivmg.telegram.bot
import me.ivmg.telegram.dispatch
import me.ivmg.telegram.dispatcher.handlers.Handler
import me.ivmg.telegram.entities.CallbackQuery
import me.ivmg.telegram.entities.ParseMode
import me.ivmg.telegram.entities.ReplyMarkup
import me.ivmg.telegram.entities.Update
import me.ivmg.telegram.entities.Message as TelegramMessage
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID

/**
 * Wrapper around a Telegram bot.
 */
class Tehanu(
  accessToken: String,
  botListeners: List<BotAware>,
  private val accessControl: AccessControl,
  private val listeners: List<MessageListener>,
  private val messageService: MessageService,
) {

  private val logger: Logger = LoggerFactory.getLogger(Tehanu::class.java)

  private val bot = bot {
    logger.info("Creating bot")
    token = accessToken
    dispatch {
      // Every Throwable from handleUpdate is caught and logged here, so a failing update does not
      // propagate out of the dispatcher handler.
      this.addHandler(object : Handler(
        { _, update ->
          try {
            handleUpdate(update)
          } catch (cause: Throwable) {
            this@Tehanu.logger.error("Error handling update $update", cause)
          }
        }
      ) {
        override val groupIdentifier: String = "GenericHandler"

        // Accepting every update means messages and callback queries both reach handleUpdate,
        // which decides what to do with them.
        override fun checkUpdate(update: Update): Boolean = true
      })
    }
  }

  init {
    logger.info("Registering bot into BotAware listeners")
    // The bot property is declared above this block, so it is already built when the listeners
    // receive this instance.
    botListeners.forEach { it.setTehanu(this) }
  }

  fun start() {
    logger.info("Start polling")
    bot.startPolling()
  }

  fun sendMessage(
    user: User,
    text: String,
    parseMode: ParseMode? = null,
    disableWebPagePreview: Boolean = true,
    replyMarkup: ReplyMarkup? = null
  ): Message {
    return sendMessage(user.id, text, parseMode, disableWebPagePreview, replyMarkup)
  }

  fun sendMessage(
    chat: Chat,
    text: String,
    parseMode: ParseMode? = null,
    disableWebPagePreview: Boolean = true,
    replyMarkup: ReplyMarkup? = null
  ): Message {
    return sendMessage(chat.id, text, parseMode, disableWebPagePreview, replyMarkup)
  }

  fun sendMessage(
    chatId: UUID,
    text: String,
    parseMode: ParseMode? = null,
    disableWebPagePreview: Boolean = true,
    replyMarkup: ReplyMarkup? = null
  ): Message {
    // An unknown UUID throws before anything is sent.
    val chat = accessControl.findChatById(chatId) ?: throw RuntimeException("Chat with id $chatId not found")
    return sendMessage(chat.telegramId, text, parseMode, disableWebPagePreview, replyMarkup)
  }

  fun editReplyMarkup(chatId: UUID, messageId: Long, replyMarkup: ReplyMarkup? = null): Message {
    val chat = accessControl.findChatById(chatId) ?: throw RuntimeException("Chat with id $chatId not found")
    // Only the first element of the returned pair is read; a missing response, body or result
    // throws instead of returning null.
    return bot.editMessageReplyMarkup(chat.telegramId, messageId, replyMarkup = replyMarkup)
      .first?.body()?.result?.let(messageService::createMessage)
      ?: throw RuntimeException("Cannot retrieve message response")
  }

  fun sendLocation(chatId: UUID, location: Location) {
    // Unlike sendMessage, an unknown chat id is silently ignored here.
    accessControl.findChatById(chatId)?.also { chat ->
      bot.sendLocation(
        chatId = chat.telegramId,
        latitude = location.latitude,
        longitude = location.longitude
      )
    }
  }

  private fun handleUpdate(update: Update) {
    // For callback queries this is the message that carried the pressed button.
    val message: (TelegramMessage) = update.message ?: update.callbackQuery?.message
                               ?: throw RuntimeException("Message not found")

    val botMessage = messageService.createMessage(message)

    val chat = accessControl.addChatIfRequired(message)

    // Users sending a plain message are registered if needed, but a callback sender is only looked
    // up, so an unknown sender throws.
    val user = update.message?.let(accessControl::addUserIfRequired)
                 ?: update.callbackQuery?.from?.let { accessControl.findUserById(it.id) }
                 ?: throw RuntimeException("User not found")

    val activeContext = messageService.findContext(chat, user, update.callbackQuery)

    try {
      val listener = listeners.firstOrNull { it.applies(chat, user, botMessage) }

      // With a context awaiting input, a matching Command such as a new slash command cancels it
      // and starts over; a non-Command listener does not.
      val cancelCurrentCommand =
        activeContext?.inputPending() == true && listener is Command

      // With no active context and no matching listener, the else branch runs and does nothing
      // because activeContext is null.
      val listenerApplies = (activeContext == null && listener != null) || cancelCurrentCommand

      if (cancelCurrentCommand) {
        messageService.cancel(activeContext!!)
      }

      if (listenerApplies) {
        logger.info("listener '${listener?.name}' found for message: $botMessage")
        val context = MessageContext.new(
          tehanu = this,
          chat = chat,
          user = user,
          command = listener!!.name
        )
        messageService.handleMessage(listener, context, botMessage)
        logger.info("listener finished for message: $botMessage")

      } else {
        logger.info("Processing user input for message $botMessage")
        activeContext?.input?.select(botMessage, user, update.callbackQuery)
      }

    } catch (cause: Exception) {
      logger.error("error processing message: $botMessage")
      // The stack trace is not logged here; rethrowing lets the dispatcher handler log it with the
      // cause.
      throw cause
    } finally {
      // Running in finally means a button press is answered even when processing failed.
      update.callbackQuery?.let { replyCallbackQuery(activeContext, it) }
    }
  }

  private fun replyCallbackQuery(context: MessageContext?, callbackQuery: CallbackQuery) {
    // Feedback text and alert come from the context input. If that call yields null, or there is
    // no input, a plain answer is sent.
    context?.input?.also { input ->
      bot.answerCallbackQuery(
        callbackQueryId = callbackQuery.id,
        text = input.feedbackMessage,
        showAlert = input.isAlert
      ) ?: run {
        bot.answerCallbackQuery(
          callbackQueryId = callbackQuery.id
        )
      }
    } ?: run {
      bot.answerCallbackQuery(
        callbackQueryId = callbackQuery.id
      )
    }
  }

  /**
   * Shared by the public overloads once they have resolved the Telegram chat id.
   */
  private fun sendMessage(
    telegramChatId: Long,
    text: String,
    parseMode: ParseMode? = null,
    disableWebPagePreview: Boolean = true,
    replyMarkup: ReplyMarkup? = null
  ): Message {
    return bot.sendMessage(
      chatId = telegramChatId,
      text = text,
      parseMode = parseMode,
      disableWebPagePreview = disableWebPagePreview,
      replyMarkup = replyMarkup
    ).first?.body()?.result?.let(messageService::createMessage)
           ?: throw RuntimeException("Cannot retrieve message response")
  }

}
