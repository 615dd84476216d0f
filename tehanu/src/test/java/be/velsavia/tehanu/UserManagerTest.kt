/*
 * Drives UserManager through a TestBot that registers it with the bot's own access control, then
 * checks the roles stored for bob and the texts and redraws the fake client recorded. Each test
 * sends commands, answers and button clicks in order, since every send answers the prompt left by
 * the one before it. The fields are rebuilt for every test under JUnit's default per-method
 * lifecycle, so no roles carry over between tests.
 */
package be.velsavia.tehanu

import be.velsavia.tehanu.command.UserManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UserManagerTest {
    private val bot = TestBot({ listOf(UserManager(it.accessControl)) })
    private val bob = bot.user(2, "bob")

    @Test
    fun `user_add asks for the user and the roles and assigns them`() {
        bot.send(bot.admin, "/user_add")
        // @nobody is not a known user, so the bot answers with a not-found text and asks again,
        // which is why the user prompt appears twice in the expected texts.
        bot.send(bot.admin, "@nobody")
        bot.send(bot.admin, "@bob")
        // Editor and Viewer are both clicked before Done, and both end up stored, so choosing one
        // role keeps the other.
        bot.click(bot.admin, "Editor")
        bot.click(bot.admin, "Viewer")
        bot.click(bot.admin, "Done")

        assertEquals(setOf("EDITOR", "VIEWER"), bot.accessControl.findUserRole(bot.chat, bob)?.rolesNames)
        assertEquals(
            listOf(
                "Which user? Send their @name or id.",
                "User @nobody not found, try again.",
                "Which user? Send their @name or id.",
                "Choose the roles, then press Done.",
                "User bob now has the roles: EDITOR, VIEWER"
            ),
            bot.client.texts()
        )
        assertEquals(3, bot.client.redrawn.size)
    }

    @Test
    fun `user_remove drops the roles and user_list lists who has roles`() {
        // The role is assigned directly rather than through a command, so /user_list has one
        // member with a role to show.
        bot.accessControl.assign(bot.chat, bob, setOf("EDITOR"))
        bot.send(bot.admin, "/user_list")
        bot.send(bot.admin, "/user_remove")
        // The name is sent without the @ sign and bob is still found.
        bot.send(bot.admin, "bob")

        // The elvis turns a missing role record into an empty set, so this passes whether dropping
        // deletes bob's record or leaves it empty.
        assertEquals(emptySet<String>(), bot.accessControl.findUserRole(bot.chat, bob)?.rolesNames ?: emptySet<String>())
        val texts = bot.client.texts()
        // the admin, with no role, is an empty line
        assertEquals("# group\n\n2/bob ; First Name: F2 ; Last Name: L2 ; Roles: EDITOR", texts[0])
        // The list reply goes only to the sender, user id 1.
        assertEquals(1L, bot.client.sent[0].userId)
        assertEquals("User bob has no roles any more.", texts.last())
    }

    @Test
    fun `me answers the user who sent it and a user without MANAGE_USERS is denied`() {
        bot.send(bob, "/me")
        bot.send(bob, "/user_add")

        // The first reply comes from /me. The second is the access-denied message, because bob
        // holds no role that allows /user_add.
        assertEquals(listOf("2/bob ; First name: F2 ; Last name: L2", bot.tehanu.getService(
            be.velsavia.tehanu.i18n.MessageSource::class)["handler-security-error-accessDenied"]), bot.client.texts())
        assertEquals(2L, bot.client.sent[0].userId)
        assertNull(bot.accessControl.findUserRole(bot.chat, bob))
        // Denial happens before any form is shown, so nothing is rendered.
        assertTrue(bot.client.rendered.isEmpty())
    }
}
