package be.velsavia.tehanu.annotations

import be.velsavia.tehanu.acl.model.AccessControlCondition

/**
 * Permissions and roles (by name) that a handler requires, checked before it runs.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Security(
    val requiredPermissions: Array<String> = [],
    val requiredRoles: Array<String> = [],
    val condition: AccessControlCondition = AccessControlCondition.ALL
)
