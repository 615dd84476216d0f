/*
 * The role names a user holds in one chat. new defaults to no roles, which grants no permissions.
 */
package be.velsavia.tehanu.acl.model

import java.util.UUID

data class UserRole(
    val chatId: UUID,
    val rolesNames: Set<String>
) {

    companion object {
        fun new(
            chatId: UUID,
            rolesNames: Set<String> = setOf()
        ): UserRole = UserRole(chatId, rolesNames)
    }
}
