/*
 * Holds an application user, identified by a numeric id with optional names.
 */
package be.velsavia.tehanu.clients.model

/**
 * Represents an application user.
 */
data class User(
  val id: Long,
  val userName: String?,
  val firstName: String?,
  val lastName: String?
) {

  companion object {

    /**
     * Only id and userName are set; first and last names start as null.
     */
    fun new(id: Long, userName: String): User =
      User(
        id = id,
        userName = userName,
        firstName = null,
        lastName = null
      )

  }

  /**
   * A null userName prints as "null", e.g. 7/null.
   */
  override fun toString(): String = "$id/$userName"

}
