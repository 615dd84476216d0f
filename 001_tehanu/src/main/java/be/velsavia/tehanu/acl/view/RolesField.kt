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
    // Rejects any name that is not among the offered roles.
    validator { roleName ->
        if (roles.all { it.name != roleName }) {
            throw IllegalArgumentException(
                messages["handler-security-error-role-not-found"]
            )
        }
    }
    // Expects the first value to be the list of selected role names; a name matching no offered
    // role becomes null instead of being dropped.
    resolveValue { values ->
        require(values.first() is List<*>)
        (values.first() as List<String>).map { roleName ->
            roles.firstOrNull {
                it.name == roleName
            }
        }
    }
}
