package be.velsavia.tehanu.messages

import be.velsavia.tehanu.i18n.MessageSource
import be.velsavia.tehanu.media.MediaManager
import be.velsavia.tehanu.messages.model.Message
import be.velsavia.tehanu.messages.model.Response
import be.velsavia.tehanu.messages.model.TextResponse
import java.util.UUID

/**
 * Builds a message to send: its response, its target and the options each client reads.
 */
class MessageBuilder(
  val mediaManager: MediaManager,
  val messageSource: MessageSource
) {
  var chatId: UUID? = null
    private set
  var userId: Long? = null
    private set
  var replyTo: Message? = null
    private set
  private var response: Response<*>? = null
  private val options = mutableMapOf<String, Any?>()

  /**
   * A text written `{key}` is looked up in the message source; then the args are filled in.
   */
  fun text(text: String, vararg args: String): MessageBuilder =
    response(TextResponse(messageSource.format(text, *args)))

  fun response(response: Response<*>): MessageBuilder {
    this.response = response
    return this
  }

  fun forChat(chatId: UUID?): MessageBuilder {
    this.chatId = chatId
    return this
  }

  fun forUser(userId: Long): MessageBuilder {
    this.userId = userId
    return this
  }

  fun replyTo(message: Message): MessageBuilder {
    this.replyTo = message
    return this
  }

  fun option(name: String, value: Any?): MessageBuilder {
    this.options[name] = value
    return this
  }

  fun option(name: String): Any? = this.options[name]

  fun getResponse(): Response<*> = requireNotNull(this.response) { "message without content" }
}
