/*
 * A message carrying only a location; its text stays empty.
 */
package be.velsavia.tehanu.messages.model

import org.joda.time.DateTime

data class LocationMessage(
  override val id: Long,
  override val date: DateTime,
  override val location: Location
) : Message()
