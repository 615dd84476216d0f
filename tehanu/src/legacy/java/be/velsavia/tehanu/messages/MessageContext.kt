package be.velsavia.tehanu.messages

import be.velsavia.tehanu.i18n.MessageSource
import be.velsavia.tehanu.messages.model.Chat
import be.velsavia.tehanu.messages.model.ChatType
import be.velsavia.tehanu.messages.model.Location
import be.velsavia.tehanu.messages.model.Message
import be.velsavia.tehanu.messages.model.MessageOptions
import be.velsavia.tehanu.messages.model.ParamValue
import be.velsavia.tehanu.messages.model.User
import be.velsavia.tehanu.view.UserInput
import org.slf4j.LoggerFactory
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Represents the context in which messages are processed in a particular conversation, through chats.
 * Contains functions that help interacting with chat events and send messages back and forth.
 */
class MessageContext(
  private val data: MutableMap<String, Any> = LinkedHashMap(),
  private val state: State,
  val params: List<ParamValue>,
  val chat: Chat,
  val user: User?,
  val messages: MessageSource
) {

  companion object {
    private val logger = LoggerFactory.getLogger(MessageContext::class.java)

    /**
     * The data map is not passed, so each context starts with an empty, insertion-ordered map.
     */
    fun new(
      state: State,
      chat: Chat,
      user: User?,
      messages: MessageSource,
      params: List<ParamValue>
    ): MessageContext = MessageContext(
      state = state,
      params = params,
      chat = chat,
      user = user,
      messages = messages
    )
  }

  /**
   * Send a message to the chat of this context.
   */
  fun talk(text: String, options: MessageOptions? = null): MessageContext {
    state.client.sendMessage(chat.id, text, options)
    // Returns this so calls can be chained; sendMessage returns the sent message instead.
    return this
  }

  /**
   * Send an answer to the user who sent this context.
   */
  fun answer(text: String): MessageContext {
    // In private chats the text is sent unchanged, because only the sender is there.
    when (chat.type) {
      ChatType.PRIVATE -> state.client.sendMessage(chat.id, text)
      else -> {
        // The user name is preferred over the first name. With no user, or neither name set, the
        // text goes out without a prefix; otherwise "hi" becomes "@name: hi".
        val userName = user?.userName ?: user?.firstName
        val answerText = userName?.let { "@$it: $text" } ?: text

        state.client.sendMessage(chat.id, answerText)
      }
    }
    return this
  }

  /**
   * Send a message to a particular chat.
   */
  fun talkTo(chatId: UUID, text: String, options: MessageOptions? = null): MessageContext {
    state.client.sendMessage(chatId, text, options)
    return this
  }

  /**
   * Send a message to a particular user.
   */
  fun talkTo(user: User, text: String, options: MessageOptions? = null): MessageContext {
    // The user's id is passed as the target id for sendMessage.
    state.client.sendMessage(user.id, text, options)
    return this
  }

  /**
   * Send a message to the chat of this context and return the sent message.
   */
  fun sendMessage(text: String, options: MessageOptions? = null): Message =
    state.client.sendMessage(chat.id, text, options)

  /**
   * Send a location to the chat of this context.
   */
  fun sendLocation(location: Location): MessageContext {
    state.client.sendLocation(chat.id, location)
    return this
  }

  /**
   * Send a location to a particular chat.
   */
  fun sendLocation(chatId: UUID, location: Location): MessageContext {
    state.client.sendLocation(chatId, location)
    return this
  }

  /**
   * Store custom data on this context.
   */
  fun set(key: String, value: Any): MessageContext {
    // Any value already stored under the key is replaced.
    this.data[key] = value
    return this
  }

  /**
   * Check if data exists under a given key name.
   */
  fun has(key: String) = this.data.containsKey(key)

  /**
   * Get data stored under a given key name.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> get(key: String): T? = this.data[key] as T

  /**
   * Get data stored under a given key name.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> get(key: String, defaultValue: T): T = (this.data as Map<String, T>).getOrDefault(key, defaultValue)

  /**
   * Start a user input flow.
   */
  fun userInput(
    helpMessage: String? = null,
    options: MessageOptions? = null,
    callback: (UserInput) -> Unit
  ): MessageContext {

    // The callback must finish configuring the shared input before render runs, since render uses
    // what the callback set up.
    return try {
      logger.info("creating new user input")
      callback.invoke(state.input)
      state.input.render(helpMessage, options)

      this
    } catch (cause: IllegalArgumentException) {
      // An IllegalArgumentException from the callback or from render is sent to the user through
      // answer instead of propagating, and the context is still returned. A null message falls
      // back to a fixed text. Other exceptions propagate.
      answer(cause.message ?: "Validation error")
    }
  }

  // Utilities //

  /**
   * Require a nullable value to be not null. Otherwise throw the error message, which userInput
   * sends back to the user.
   */
  fun <T> require(value: T?, answerIfNull: String): T =
    value ?: throw IllegalArgumentException(answerIfNull)

  // Params //

  /**
   * Check if a param value exists for a given named param.
   */
  fun paramExists(name: String) = this.params.any { it.name == name }

  /**
   * Retrieve the value of a single param for a given name.
   * The param must have exactly one value.
   */
  fun param(name: String) = this.params(name).single()

  /**
   * Retrieve the value of a param for a given name.
   * In case of having multiple values for given param name, this function returns more than one value.
   */
  fun params(name: String) = this.params.single { it.name == name }.values

  // End params //

  override fun toString() = "$user on $chat"
}
