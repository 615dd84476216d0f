package be.velsavia.tehanu.clients

import be.velsavia.tehanu.BotServiceProvider
import be.velsavia.tehanu.messages.MessageBuilder
import be.velsavia.tehanu.messages.model.Message
import be.velsavia.tehanu.view.ui.Field
import java.util.UUID

/**
 * A chat service's client: it hands the service's updates to the dispatcher and sends what the
 * handlers build.
 */
interface Client {
  val name: String
  val serviceProvider: BotServiceProvider

  fun start()

  fun sendMessage(message: MessageBuilder): List<Message>

  fun editMessage(chatId: UUID, messageId: Long, newMessage: MessageBuilder): Message

  /**
   * Asks for a form field: its help message and its controls.
   */
  fun renderField(context: UpdateContext, field: Field): Message

  /**
   * Draws again a field already asked for in the message [messageId].
   */
  fun redrawField(context: UpdateContext, messageId: Long, field: Field)
}
