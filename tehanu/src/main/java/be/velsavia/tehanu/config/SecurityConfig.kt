package be.velsavia.tehanu.config

import be.velsavia.tehanu.acl.model.Role

/**
 * @property admins Ids of the global admins, who pass every handler's security.
 * @property roles Every role users can be given.
 */
data class SecurityConfig(
    val admins: List<String>,
    val roles: List<Role>
) {
    fun findRole(name: String): Role? = roles.find { it.name == name }

    fun isAdmin(userId: String): Boolean = userId in admins
}
