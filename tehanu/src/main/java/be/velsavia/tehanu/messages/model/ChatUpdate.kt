package be.velsavia.tehanu.messages.model

import be.velsavia.tehanu.clients.Update
import be.velsavia.tehanu.clients.model.Action
import be.velsavia.tehanu.clients.model.Chat
import be.velsavia.tehanu.clients.model.User

/**
 * An update that happened in a chat: a message, an edited message or an action on a message.
 */
data class ChatUpdate(
  override val updateId: Long,
  override val user: User?,
  override val chat: Chat?,
  val message: Message?,
  val editedMessage: Message?,
  override val action: Action?
) : Update {

  companion object {
    fun new(
      id: Long,
      chat: Chat?,
      sender: User?,
      message: Message?,
      action: Action? = null
    ) = ChatUpdate(id, sender, chat, message, null, action)
  }
}
