package be.velsavia.tehanu.clients.model

/**
 * Represents an action identified by an id, with its data.
 */
data class Action(
  val id: String,
  val data: String
)
