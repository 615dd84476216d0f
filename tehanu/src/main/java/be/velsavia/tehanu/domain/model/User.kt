/*
 * User whose names may be absent; new() fills in only the id and user name.
 */
package be.velsavia.tehanu.domain.model

data class User(
  val id: Long,
  val userName: String?,
  val firstName: String?,
  val lastName: String?
) {

  companion object {

    fun new(id: Long, userName: String): User = User(
      id = id,
      userName = userName,
      firstName = null,
      lastName = null
    )

  }

  /**
   * With a null userName this prints, for example, 7/null.
   */
  override fun toString(): String = "$id/$userName"

}
