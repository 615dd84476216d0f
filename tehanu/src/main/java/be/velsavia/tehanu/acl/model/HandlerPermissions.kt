/*
 * Pairs a handler name with the permission names it requires.
 */
package be.velsavia.tehanu.acl.model

data class HandlerPermissions(
    val handlerName: String,
    val requiredPermissions: List<String>
)
