/*
 * Text message with its entities; the helpers find entities by type by scanning the whole list.
 */
package be.velsavia.tehanu.domain.model

import be.velsavia.tehanu.messages.model.EntityType
import org.joda.time.DateTime

data class TextMessage(
  override val messageId: Long,
  override val date: DateTime,
  override val isEdit: Boolean,
  override val isForward: Boolean,
  val text: String,
  val entities: List<MessageEntity>
) : Message() {

  fun hasEntity(entityType: EntityType): Boolean = entities.any {
    it.type == entityType
  }

  /**
   * Returns the first match in list order, or null when none match.
   */
  fun getEntity(entityType: EntityType): MessageEntity? = entities.find {
    it.type == entityType
  }

  /**
   * Keeps every match in order; returns an empty list when none match.
   */
  fun getEntities(entityType: EntityType): List<MessageEntity> = entities.filter {
    it.type == entityType
  }

}
