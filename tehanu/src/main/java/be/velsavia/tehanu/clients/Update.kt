/*
 * An update from a chat service, where chat, user and action may be null.
 */
package be.velsavia.tehanu.clients

import be.velsavia.tehanu.clients.model.Action
import be.velsavia.tehanu.clients.model.Chat
import be.velsavia.tehanu.clients.model.User

interface Update {
  val updateId: Long
  val chat: Chat?
  val user: User?
  val action: Action?
}
