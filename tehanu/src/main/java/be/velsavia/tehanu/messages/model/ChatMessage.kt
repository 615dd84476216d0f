package be.velsavia.tehanu.messages.model

import org.joda.time.DateTime

/**
 * A chat event, such as a member joining, with the service's own event object as [data].
 */
data class ChatMessage(
  override val id: Long,
  override val date: DateTime,
  val isMessageFromBot: Boolean,
  val mentionsBot: Boolean,
  val event: ChatEvent,
  val data: Any?
) : Message()
