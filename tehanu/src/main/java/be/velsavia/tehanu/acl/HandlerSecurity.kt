/*
 * Decides whether a user may run a handler in a chat. It returns when access is allowed and throws
 * AccessDeniedException with a localized message otherwise. Global admins and handlers with no
 * requirements pass at once. For everyone else, the user's role names for the chat come from
 * AccessControl, are resolved to Role definitions through SecurityConfig, and are tested under ALL
 * or ANY.
 */
package be.velsavia.tehanu.acl

import be.velsavia.tehanu.AccessDeniedException
import be.velsavia.tehanu.acl.model.AccessControlCondition
import be.velsavia.tehanu.acl.model.Role
import be.velsavia.tehanu.clients.model.Chat
import be.velsavia.tehanu.clients.model.User
import be.velsavia.tehanu.config.SecurityConfig
import be.velsavia.tehanu.i18n.MessageSource
import org.slf4j.LoggerFactory

class HandlerSecurity(
    private val accessControl: AccessControl,
    private val securityConfig: SecurityConfig,
    private val messageSource: MessageSource,
    private val requiredPermissions: List<String>,
    private val requiredRoles: List<Role>,
    private val condition: AccessControlCondition
) {

    fun checkPermissions(chat: Chat, user: User) {
        val isGlobalAdmin = securityConfig.isAdmin("${user.id}")
        val defaultValid = requiredPermissions.isEmpty() && requiredRoles.isEmpty()

        if (isGlobalAdmin || defaultValid) {
            logger.debug("admin user: $isGlobalAdmin")
            logger.debug("default permissions: $defaultValid")
            return
        }

        val userRoleInChat = accessControl.findUserRole(chat, user)
        // Role names the config does not know are dropped. A user with no role record gets an
        // empty list, so any non-empty requirement fails.
        val userRoles = userRoleInChat?.rolesNames
            ?.mapNotNull { securityConfig.findRole(it) }
            ?: emptyList()
        val currentPermissions = userRoles.flatMap {
            it.permissions
        }

        logger.debug("User $user on chat $chat has permissions: $currentPermissions")

        val valid = when (condition) {
            AccessControlCondition.ALL -> {
                // Roles are compared by data-class equality, so a required Role matches only if
                // every field, permissions included, equals the configured one.
                currentPermissions.containsAll(requiredPermissions) &&
                        userRoles.containsAll(requiredRoles)
            }
            AccessControlCondition.ANY -> {
                // One match in either list is enough, and an empty list can never supply that
                // match.
                currentPermissions.any {
                    it in requiredPermissions
                } || userRoles.any {
                    it in requiredRoles
                }
            }
        }

        if (!valid) {
            throw AccessDeniedException(
                messageSource.get("handler-security-error-accessDenied")
            )
        }
    }


    companion object {
        private val logger = LoggerFactory.getLogger(HandlerSecurity::class.java)
    }
}
