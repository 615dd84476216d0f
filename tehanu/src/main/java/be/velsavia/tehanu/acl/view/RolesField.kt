package be.velsavia.tehanu.acl.view

import be.velsavia.tehanu.acl.model.Role
import be.velsavia.tehanu.view.UserInput
import be.velsavia.tehanu.view.ui.KeyboardMode
import be.velsavia.tehanu.view.ui.keyboard

/**
 * List of roles to select.
 */
fun UserInput.roles(description: String, roles: List<Role>) = field(description) {
    keyboard(KeyboardMode.MULTIPLE_SELECTION) {
        roles.forEach {
            button(it.title, it.name)
        }
    }
    // Rejects the selection when a name is not among the offered roles.
    validator { roleNames ->
        if ((roleNames as List<*>).any { roleName -> roles.all { it.name != roleName } }) {
            throw IllegalArgumentException(
                messages["handler-security-error-role-not-found"]
            )
        }
    }
    // The selected role names; a name matching no offered role becomes null instead of being
    // dropped.
    resolveValue { values ->
        values.map { roleName ->
            roles.firstOrNull {
                it.name == roleName
            }
        }
    }
}
