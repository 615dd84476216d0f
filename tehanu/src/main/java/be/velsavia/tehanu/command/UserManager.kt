/*
 * Handles the chat commands for managing user roles: adding roles, removing a user, listing users
 * per chat, and showing the sender's own details. The add and remove commands gather their input
 * through an interactive userInput form, and the submit step then calls a private UpdateContext
 * extension. Each extension resolves the chosen user through AccessControl, changes access for the
 * current chat, and reports back. The list command and /me reply at once without a form.
 */
package be.velsavia.tehanu.command

import be.velsavia.tehanu.acl.AccessControl
import be.velsavia.tehanu.acl.model.Role
import be.velsavia.tehanu.acl.view.roles
import be.velsavia.tehanu.acl.view.user
import be.velsavia.tehanu.acl.view.UserInfo
import be.velsavia.tehanu.annotations.Handler
import be.velsavia.tehanu.annotations.Security
import be.velsavia.tehanu.clients.UpdateContext
import be.velsavia.tehanu.clients.model.ChatType
import org.slf4j.LoggerFactory

class UserManager(
    private val accessControl: AccessControl
) {

    /**
     * Users Manager handlers.
     */
    @Handler(name = "/user_add")
    @Security(requiredPermissions = ["MANAGE_USERS"])
    fun add(context: UpdateContext): UpdateContext {
        // user and roles are Kotlin property delegates, so their values are fetched only when the
        // onSubmit block reads them, not where they are declared.
        return context.userInput {
            logger.info("add user begins")
            val user: UserInfo by user("{handler-security-addUser-userName}", accessControl)
            val roles: List<Role> by roles(
                description = "{handler-security-addUser-roles}",
                roles = accessControl.listRoles()
            )
            onSubmit {
                addRoles(
                    selectedUser = user,
                    roles = roles
                )
            }
        }
    }

    @Handler(name = "/user_remove")
    @Security(requiredPermissions = ["MANAGE_USERS"])
    fun remove(context: UpdateContext): UpdateContext {
        return context.userInput {
            logger.info("remove user begins")
            val user: UserInfo by user("{handler-security-removeUser-userName}", accessControl)
            onSubmit {
                removeUser(
                    selectedUser = user
                )
            }
        }
    }

    @Handler(name = "/user_list")
    @Security(requiredPermissions = ["MANAGE_USERS"])
    fun list(context: UpdateContext): UpdateContext {
        logger.info("listing all users, required by ${context.user}")
        // Each chat yields a section headed by its title; the sections are joined with a blank
        // line between them.
        val usersInfo = accessControl.listChats().joinToString("\n\n") { chat ->
            val users = accessControl.listUsers(chat.id)
            val userList = if (users.isEmpty()) {
                ""
            } else {
                // A user who holds no role in this chat maps to an empty string, which still adds
                // a separator line to userList.
                users.joinToString("\n") { user ->
                    accessControl.findUserRole(chat, user)?.let { userRole ->
                        "$user ; " +
                            "First Name: ${user.firstName} ; " +
                            "Last Name: ${user.lastName} ; " +
                            "Roles: ${userRole.rolesNames.joinToString()}"
                    } ?: ""
                }
            }
            when {
                // This uses isBlank rather than isEmpty because role-less users leave only
                // newlines; two such users give "\n", which is blank, so the chat is skipped.
                userList.isBlank() -> ""
                else -> "# ${chat.title}\n$userList"
            }
        }
        context.talkTo(context.user, usersInfo)
        return context
    }

    @Handler(name = "/me")
    fun me(context: UpdateContext): UpdateContext {
        context.talkTo(
            context.user,
            "${context.user} ; " +
                "First name: ${context.user.firstName} ; " +
                "Last name: ${context.user.lastName}"
        )
        return context
    }

    private fun UpdateContext.addRoles(
        selectedUser: UserInfo,
        roles: List<Role>
    ): UpdateContext {
        val resolvedRoles = roles.map { it.name }.toSet()
        // Looks the user up by id first, then by user name; if neither resolves, it answers with
        // an error and returns before any role is assigned.
        val user = selectedUser.id?.let { accessControl.findUserById(it) }
            ?: selectedUser.userName?.let { accessControl.findUserByName(it) }
            ?: return answer(messages["handler-security-error-user-not-selected"])

        logger.info("adding roles (${resolvedRoles.joinToString()}) to user $user ")

        // Group chats scope the assignment to the chat itself, private chats scope it by
        // chat.clientName, and any other chat type throws.
        when (chat.type) {
            ChatType.GROUP -> accessControl.assign(chat, user, resolvedRoles)
            ChatType.PRIVATE -> accessControl.assign(chat.clientName, user, resolvedRoles)
            else -> throw RuntimeException("Unsupported chat")
        }

        talk(
            "{handler-security-addUser-success}",
            user.userName ?: messages["handler-security-addUser-success-defaultUser"],
            resolvedRoles.joinToString()
        )

        // If any chosen role is an admin role, the target user also gets a direct message after
        // the confirmation is posted in the current chat.
        if (roles.any { it.admin }) {
            talkTo(user, "{handler-security-addUser-admin}")
        }

        return this
    }

    private fun UpdateContext.removeUser(
        selectedUser: UserInfo
    ): UpdateContext {
        // Uses the same id-then-name lookup and early error answer as addRoles.
        val user = selectedUser.id?.let { accessControl.findUserById(it) }
            ?: selectedUser.userName?.let { accessControl.findUserByName(it) }
            ?: return answer(messages["handler-security-error-user-not-selected"])

        logger.info("removing user $user ")

        // Removal follows the same scoping as assignment: group chats by the chat, private chats
        // by clientName.
        when (chat.type) {
            ChatType.GROUP -> accessControl.drop(chat, user)
            ChatType.PRIVATE -> accessControl.drop(chat.clientName, user)
            else -> throw RuntimeException("Unsupported chat")
        }

        talk(
            "{handler-security-removeUser-success}",
            user.userName ?: messages["handler-security-addUser-removeUser-defaultUser"]
        )

        return this
    }

    companion object {
        private val logger = LoggerFactory.getLogger(UserManager::class.java)
        const val ROLE_ADMIN = "ADMIN"
        const val MANAGE_USERS = "MANAGE_USERS"
    }

}
