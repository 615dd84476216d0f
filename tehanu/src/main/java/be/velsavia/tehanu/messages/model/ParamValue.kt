/*
 * A param name paired with the string value given to it.
 */
package be.velsavia.tehanu.messages.model

data class ParamValue(
  val name: String,
  val value: String
)
