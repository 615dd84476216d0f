/*
 * Named, titled role holding permission strings; admin defaults to false.
 */
package be.velsavia.tehanu.domain.model

data class Role(
  val name: String,
  val title: String,
  val permissions: List<String>,
  val admin: Boolean = false
)
