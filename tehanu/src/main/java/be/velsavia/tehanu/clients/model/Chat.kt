/*
 * Holds a chat as seen by a client, pairing a locally generated UUID with the client's own numeric
 * id.
 */
package be.velsavia.tehanu.clients.model

import java.util.UUID

/**
 * Represents a chat.
 */
data class Chat(
  val id: UUID,
  val clientName: String = "TelegramClient",
  val clientId: Long,
  val type: ChatType,
  val title: String?,
  val description: String?
) {

  companion object {

    /**
     * Each call draws a fresh random UUID, so two chats with the same clientId still get distinct
     * ids.
     */
    fun new(
      clientName: String,
      clientId: Long,
      type: ChatType,
      title: String?,
      description: String?
    ) = Chat(
      id = UUID.randomUUID(),
      clientName = clientName,
      clientId = clientId,
      type = type,
      title = title,
      description = description
    )

  }

  /**
   * A null title prints as "null", e.g. 42/null.
   */
  override fun toString(): String = "$clientId/$title"

}
