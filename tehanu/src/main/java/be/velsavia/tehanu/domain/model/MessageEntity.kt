/*
 * Pairs an entity type with its string value, as listed in TextMessage.
 */
package be.velsavia.tehanu.domain.model

import be.velsavia.tehanu.messages.model.EntityType

data class MessageEntity(
  val type: EntityType,
  val value: String
)
