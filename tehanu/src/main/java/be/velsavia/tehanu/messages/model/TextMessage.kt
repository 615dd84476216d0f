/*
 * A message with text, entities and optional files; without files its hasMedia is false.
 */
package be.velsavia.tehanu.messages.model

import be.velsavia.tehanu.media.model.MediaFile
import org.joda.time.DateTime

data class TextMessage(
  override val id: Long,
  override val date: DateTime,
  val isCommand: Boolean,
  val mentionsBot: Boolean,
  override val text: String,
  override val entities: List<MessageEntity>,
  override val files: List<MediaFile> = emptyList()
) : Message()
