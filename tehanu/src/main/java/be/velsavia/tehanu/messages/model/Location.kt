/*
 * Latitude and longitude of a location carried by a message.
 */
package be.velsavia.tehanu.messages.model

data class Location(
  val latitude: Float,
  val longitude: Float
)
