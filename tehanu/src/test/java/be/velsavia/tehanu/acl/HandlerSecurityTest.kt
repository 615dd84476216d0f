/*
 * Checks HandlerSecurity.checkPermissions against a user with the EDITOR role in bot.chat and a
 * stranger with no role. Each case builds a fresh HandlerSecurity from the bot's SecurityConfig, a
 * new MessageSource, a list of permissions, a list of roles and a condition. A refusal shows up as
 * an AccessDeniedException.
 */
package be.velsavia.tehanu.acl

import be.velsavia.tehanu.AccessDeniedException
import be.velsavia.tehanu.EDITOR_ROLE
import be.velsavia.tehanu.TestBot
import be.velsavia.tehanu.VIEWER_ROLE
import be.velsavia.tehanu.acl.model.AccessControlCondition
import be.velsavia.tehanu.acl.model.AccessControlCondition.ALL
import be.velsavia.tehanu.acl.model.AccessControlCondition.ANY
import be.velsavia.tehanu.acl.model.Role
import be.velsavia.tehanu.config.SecurityConfig
import be.velsavia.tehanu.i18n.MessageSource
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows

class HandlerSecurityTest {
    private val bot = TestBot({ emptyList() })
    private val editor = bot.user(2, "editor").also { bot.accessControl.assign(bot.chat, it, setOf("EDITOR")) }
    private val stranger = bot.user(3, "stranger")

    private fun security(permissions: List<String>, roles: List<Role>, condition: AccessControlCondition) =
        HandlerSecurity(
            bot.accessControl, bot.tehanu.getService(SecurityConfig::class), MessageSource(),
            permissions, roles, condition
        )

    @Test
    fun `a handler that requires nothing lets everyone in`() {
        assertDoesNotThrow { security(emptyList(), emptyList(), ALL).checkPermissions(bot.chat, stranger) }
    }

    @Test
    fun `ALL needs every permission and role, ANY needs one of them`() {
        // Passing here under ALL shows that EDITOR grants the EDIT permission.
        assertDoesNotThrow { security(listOf("EDIT"), listOf(EDITOR_ROLE), ALL).checkPermissions(bot.chat, editor) }
        // EDITOR lacks VIEW, so ALL fails even though EDIT is held.
        assertThrows<AccessDeniedException> { security(listOf("EDIT", "VIEW"), emptyList(), ALL).checkPermissions(bot.chat, editor) }
        // VIEW is missing, but under ANY holding EDITOR_ROLE is enough.
        assertDoesNotThrow { security(listOf("VIEW"), listOf(EDITOR_ROLE), ANY).checkPermissions(bot.chat, editor) }
        // Neither VIEW nor VIEWER_ROLE is held, so even ANY refuses.
        assertThrows<AccessDeniedException> { security(listOf("VIEW"), listOf(VIEWER_ROLE), ANY).checkPermissions(bot.chat, editor) }
    }
}
