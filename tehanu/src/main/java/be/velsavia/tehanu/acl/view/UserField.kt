package be.velsavia.tehanu.acl.view

import be.velsavia.tehanu.acl.AccessControl
import be.velsavia.tehanu.clients.model.Chat
import be.velsavia.tehanu.clients.model.User
import be.velsavia.tehanu.view.UserInput
import be.velsavia.tehanu.view.ui.keyboard

/**
 * User selection field. It can link the user either by using the unique id or id
 * of the [User] or the Telegram username.
 */
fun UserInput.user(
    description: String,
    accessControl: AccessControl,
    chat: Chat? = null,
    buttons: Boolean = false
) = field(description) {

    // Numeric refs are looked up by id. Otherwise the text after the first "@" is used, or the
    // whole string when there is none: "@alice" and "alice" both give "alice".
    fun resolveUser(userRef: String) = if (userRef.toLongOrNull() != null) {
        // Numeric user id.
        accessControl.findUserById(userRef.toLong())
    } else {
        // Telegram username @<user_name>.
        accessControl.findUserByName(userRef.substringAfter("@"))
    }

    // Buttons are only built when asked for and a chat is given; each button carries the user id.
    if (buttons && chat != null) {
        keyboard {
            accessControl.listUsers(chat.id).forEach {
                button("@${it.userName}", it.id.toString())
            }
        }
    }
    validator { userRef: Any ->
        // Verify if user exists in the database.
        if (userRef !is String) {
            throw IllegalArgumentException(
                messages["handler-security-error-user-not-found", userRef]
            )
        } else {
            val user = resolveUser(userRef)
            if (user == null) {
                throw IllegalArgumentException(
                    messages["handler-security-error-user-not-found", userRef]
                )
            }
        }
    }
    // When no user is found, a Long value is kept as the id and anything else as the name.
    resolveValue { values: List<Any> ->
        val userRef = values.first()
        val user = resolveUser(userRef.toString())
        if (user != null) {
            UserInfo(user.id, user.userName)
        } else {
            if (userRef is Long) {
                UserInfo(userRef, null)
            } else {
                UserInfo(null, userRef.toString())
            }
        }
    }
}
