/*
 * A named role with a display title and its permissions. addPermissions returns a copy with the
 * new permissions appended, duplicates kept.
 */
package be.velsavia.tehanu.acl.model

data class Role(
    val name: String,
    val title: String,
    val permissions: List<String>,
    val admin: Boolean = false
) {

    fun addPermissions(newPermissions: List<String>): Role =
        copy(permissions = permissions + newPermissions)
}
