package be.velsavia.tehanu.messages.model

import be.velsavia.tehanu.media.model.MediaFile
import org.joda.time.DateTime

/**
 * A message of any kind; each kind overrides what it carries.
 */
abstract class Message {
  abstract val id: Long
  abstract val date: DateTime
  open val text: String = ""
  open val entities: List<MessageEntity> = emptyList()
  open val location: Location? = null
  open val files: List<MediaFile> = emptyList()

  fun hasText(): Boolean = text.isNotEmpty()

  fun hasLocation(): Boolean = location != null

  fun hasMedia(): Boolean = files.isNotEmpty()
}
