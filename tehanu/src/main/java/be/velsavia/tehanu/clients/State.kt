package be.velsavia.tehanu.clients

import be.velsavia.tehanu.clients.model.Chat
import be.velsavia.tehanu.clients.model.User
import be.velsavia.tehanu.i18n.MessageSource
import be.velsavia.tehanu.view.UserInput
import java.util.UUID

/**
 * The dialog of one handler with one user in one chat. A transition to another handler gives the
 * next state, with the same id, which goes back to [previous] when it is done.
 */
class State(
  val id: UUID,
  val handlerName: String,
  val chat: Chat?,
  val user: User?,
  val messages: MessageSource,
  val previous: State?,
  val continueCallback: () -> Unit,
  val final: Boolean
) {
  var input: UserInput? = null

  fun waitingInput(): Boolean = this.input?.isActive() == true

  /**
   * An action goes to the state whose input holds that control; any other update goes to the
   * state of the same chat and user while its input is pending.
   */
  fun applies(update: Update): Boolean =
    update.action?.let { action -> this.input?.applies(action) == true }
      ?: (update.chat == this.chat && update.user == this.user && this.waitingInput())

  fun next(handlerName: String, continueCallback: () -> Unit): State =
    State(this.id, handlerName, this.chat, this.user, this.messages, this, continueCallback, false)

  companion object {
    fun initial(chat: Chat?, user: User?, handlerName: String, messageSource: MessageSource): State =
      State(UUID.randomUUID(), handlerName, chat, user, messageSource, null, { }, true)
  }
}
