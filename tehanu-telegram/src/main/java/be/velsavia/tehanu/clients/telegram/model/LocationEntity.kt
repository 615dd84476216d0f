/*
 * Immutable value holding a float latitude and longitude plus four nullable optional fields.
 */
package be.velsavia.tehanu.clients.telegram.model

data class LocationEntity(
    val latitude: Float,
    val longitude: Float,
    val horizontalAccuracy: Float?,
    val livePeriod: Int?,
    val heading: Int?,
    val proximityAlertRadius: Int?
)
