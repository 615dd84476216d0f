/*
 * Associates a chat UUID with a set of role names.
 */
package be.velsavia.tehanu.domain.model

import java.util.UUID

data class UserRole(
  val chatId: UUID,
  val rolesNames: Set<String>
) {

  companion object {

    /**
     * Role names default to an empty set.
     */
    fun new(
      chatId: UUID,
      rolesNames: Set<String> = emptySet()
    ): UserRole = UserRole(
      chatId = chatId,
      rolesNames = rolesNames
    )

  }

}
