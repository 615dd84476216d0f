package be.velsavia.tehanu.messages.model

import org.joda.time.DateTime

data class TextMessage(
  override val id: Long,
  override val date: DateTime,
  val isCommand: Boolean,
  val mentionsBot: Boolean,
  override val text: String,
  override val entities: List<MessageEntity>
) : Message()
