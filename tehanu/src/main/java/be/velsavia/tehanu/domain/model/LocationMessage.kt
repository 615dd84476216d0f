/*
 * Message subtype carrying a location alongside the shared id, date, edit and forward flags.
 */
package be.velsavia.tehanu.domain.model

import be.velsavia.tehanu.messages.model.Location
import org.joda.time.DateTime

data class LocationMessage(
  override val messageId: Long,
  override val date: DateTime,
  override val isEdit: Boolean,
  override val isForward: Boolean,
  val location: Location
) : Message()
