package be.velsavia.tehanu.messages.model

/**
 * A part of a message text, with the client's own model of it.
 */
data class MessageEntity(
  val type: EntityType,
  val value: String,
  val jslackModel: Any? = null
)
