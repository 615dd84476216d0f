package be.velsavia.tehanu.clients

import be.velsavia.tehanu.clients.model.Chat
import be.velsavia.tehanu.clients.model.User
import be.velsavia.tehanu.i18n.MessageSource
import be.velsavia.tehanu.media.MediaManager
import be.velsavia.tehanu.media.model.MediaFile
import be.velsavia.tehanu.messages.MessageBuilder
import be.velsavia.tehanu.messages.model.ChatUpdate
import be.velsavia.tehanu.messages.model.Message
import be.velsavia.tehanu.messages.model.ParamValue
import be.velsavia.tehanu.view.UserInput
import org.slf4j.LoggerFactory
import java.io.InputStream
import java.util.UUID

/**
 * Update being processed.
 *
 * @property client Client instance which received this update.
 * @property state Current dialog state.
 * @property update Update to process.
 * @property params Matching params in this update.
 */
class UpdateContext(
  val client: Client,
  val state: State,
  val update: Update,
  val params: List<ParamValue>
) {

  companion object {
    private val logger = LoggerFactory.getLogger(UpdateContext::class.java)

    /**
     * Builds a context with no matching params.
     */
    fun new(
      client: Client,
      state: State,
      update: Update
    ) = UpdateContext(client, state, update, emptyList())
  }

  /**
   * Read once when the context is built.
   */
  val messages: MessageSource = this.state.messages

  /**
   * Chat where this update happened; the state must have a chat.
   */
  val chat: Chat by lazy {
    // Throws IllegalArgumentException on first access when the state has no chat; callers can
    // check hasChat() first.
    requireNotNull(this.state.chat)
  }

  /**
   * User who made this update; the state must have a user.
   */
  val user: User by lazy {
    // Throws IllegalArgumentException on first access when the state has no user; callers can
    // check hasUser() first.
    requireNotNull(this.state.user)
  }

  /**
   * Message in this update; the update must be a chat update with a message.
   */
  val currentMessage: Message by lazy {
    // Evaluated once, on first access, so an update that is not a ChatUpdate fails with
    // IllegalArgumentException only when a caller first reads currentMessage, such as answer().
    require(this.update is ChatUpdate)
    requireNotNull(this.update.message)
  }

  /**
   * Check if this context has a chat.
   */
  fun hasChat(): Boolean = this.state.chat != null

  /**
   * Check if this context has a user.
   */
  fun hasUser(): Boolean = this.state.user != null

  /**
   * Send a message to chat.
   *
   * @param text Message content in raw format.
   * @param args Optional params to render the message.
   * @param callback Optional callback to configure this message.
   */
  fun talk(
    text: String,
    vararg args: String,
    callback: (MessageBuilder.() -> Unit)? = null
  ): UpdateContext {
    // The chat id comes from the state and is null when the state has no chat. The callback runs
    // last, so it sees the text and target already set.
    client.sendMessage(
      this
        .createMessageBuilder()
        .text(text, *args)
        .forChat(this.state.chat?.id)
        .also { builder ->
          callback?.invoke(builder)
        }
    )
    // Returns this context so calls can be chained.
    return this
  }

  /**
   * Send a message to chat as a response to the message being handled
   *
   * @param text Message content in raw format.
   * @param args Optional params to render the message.
   * @param callback Optional callback to configure this message.
   */
  fun answer(
    text: String,
    vararg args: String,
    callback: (MessageBuilder.() -> Unit)? = null
  ): UpdateContext {
    // currentMessage is read while the builder is assembled, so a non-chat update or one without a
    // message throws before anything is sent.
    client.sendMessage(
      this
        .createMessageBuilder()
        .forChat(this.state.chat?.id)
        .text(text, *args)
        .replyTo(this.currentMessage)
        .also { builder ->
          callback?.invoke(builder)
        }
    )
    return this
  }

  /**
   * Send a message to chat.
   *
   * @param chatId Chat to send.
   * @param text Message content in raw format.
   * @param args Optional params to render the message.
   * @param callback Optional callback to configure this message.
   */
  fun talkTo(
    chatId: UUID,
    text: String,
    vararg args: String,
    callback: (MessageBuilder.() -> Unit)? = null
  ): UpdateContext {
    client.sendMessage(
      this
        .createMessageBuilder()
        .forChat(chatId)
        .text(text, *args)
        .also { builder ->
          callback?.invoke(builder)
        }
    )
    return this
  }

  /**
   * Send a message to user.
   *
   * @param user User to contact.
   * @param text Message content in raw format.
   * @param args Optional params to render the message.
   * @param callback Optional callback to configure this message.
   */
  fun talkTo(
    user: User,
    text: String,
    vararg args: String,
    callback: (MessageBuilder.() -> Unit)? = null
  ): UpdateContext {
    client.sendMessage(
      this
        .createMessageBuilder()
        .forUser(user.id)
        .text(text, *args)
        .also { builder ->
          callback?.invoke(builder)
        }
    )
    return this
  }

  /**
   * Talk to a user.
   *
   * @param user User to talk to.
   * @param callback Callback to build the message.
   */
  fun talkTo(
    user: User,
    callback: MessageBuilder.() -> Unit
  ): UpdateContext {
    client
      .sendMessage(
        this
          .createMessageBuilder()
          .forUser(user.id)
          .also(callback)
      )
    return this
  }

  /**
   * Send a message to active chat.
   *
   * @param callback Callback to build the message.
   */
  fun sendMessage(
    callback: MessageBuilder.() -> Unit
  ): List<Message> =
    client.sendMessage(
      this
        .createMessageBuilder()
        .forChat(this.update.chat?.id)
        .also(callback)
    )

  /**
   * Send a built message to active chat.
   *
   * @param message Message to send.
   */
  fun sendMessage(
    message: MessageBuilder
  ): List<Message> = client.sendMessage(message)

  /**
   * Start a user input dialog.
   *
   * @param helpMessage Optional help message to show to the user.
   * @param callback Callback to execute once the user input dialog started.
   */
  fun userInput(helpMessage: String? = null, callback: UserInput.() -> Unit): UpdateContext {
    logger.debug("initializing user input")
    // Each call replaces any input already held in the state.
    this.state.input = UserInput(this)
    // The help message is attached before the callback runs, so the callback sees a fully set-up
    // input.
    helpMessage?.let { message ->
      this.state.input!!.withHelpMessage(
        this
          .createMessageBuilder()
          .forChat(this.update.chat?.id)
          .text(message)
      )
    }
    callback(this.state.input!!)

    return this
  }

  /**
   * Read this file content from UpdateContext media manager
   *
   * @param mediaFile File to read.
   * @return Content of the provided file.
   */
  fun readContent(mediaFile: MediaFile): InputStream =
    this.client.serviceProvider
      .getService(MediaManager::class)
      .readContent(mediaFile)

  /**
   * Create a new message builder.
   *
   * @return A new message builder using the state's message source.
   */
  fun createMessageBuilder() =
    MessageBuilder(
      mediaManager = client.serviceProvider.getService(MediaManager::class),
      messageSource = this.state.messages
    )

  /**
   * Kotlin's nullable toString() renders a missing user or chat as "null" instead of throwing.
   */
  override fun toString(): String = "${this.state.user.toString()} on ${this.state.chat}"
}
