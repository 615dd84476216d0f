/*
 * Exercises AccessControl directly: per-chat role assignment and removal, admin lookup,
 * deduplication of chats and users, and member listing. bot.chat has id -1, and other is a second
 * group chat with id -2. Bob holds roles in both chats, which lets each test check that a change
 * in one chat leaves the other untouched.
 */
package be.velsavia.tehanu.acl

import be.velsavia.tehanu.TestBot
import be.velsavia.tehanu.clients.model.Chat
import be.velsavia.tehanu.clients.model.ChatType
import be.velsavia.tehanu.clients.model.User
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class AccessControlTest {
    private val bot = TestBot({ emptyList() })
    private val accessControl = bot.accessControl
    /**
     * addChatIfRequired returns the stored chat, and later calls take that object.
     */
    private val other = accessControl.addChatIfRequired(Chat.new("test", -2, ChatType.GROUP, "other", null))
    private val bob = bot.user(2, "bob")

    @Test
    fun `assigning replaces the roles in one chat and keeps the other chats' roles`() {
        accessControl.assign(other, bob, setOf("VIEWER"))
        accessControl.assign(bot.chat, bob, setOf("EDITOR"))
        // The second assignment in the same chat replaces EDITOR with ADMIN instead of adding to
        // it.
        accessControl.assign(bot.chat, bob, setOf("ADMIN"))

        assertEquals(setOf("ADMIN"), accessControl.findUserRole(bot.chat, bob)?.rolesNames)
        assertEquals(setOf("VIEWER"), accessControl.findUserRole(other, bob)?.rolesNames)
        // Only bob holds ADMIN in bot.chat, so his id 2 is the only admin id. The bot's admin user
        // has no role there.
        assertEquals(listOf(2L), accessControl.getAdminsIds(bot.chat))
        assertEquals(emptyList<Long>(), accessControl.getAdminsIds(other))

        accessControl.drop(bot.chat, bob)
        assertEquals(null, accessControl.findUserRole(bot.chat, bob))
        assertEquals(setOf("VIEWER"), accessControl.findUserRole(other, bob)?.rolesNames)
    }

    @Test
    fun `chats and users are kept once and members are listed per chat`() {
        // Same id -1 with a new title: the existing chat object comes back, as the assertSame
        // below shows.
        val again = accessControl.addChatIfRequired(Chat.new("test", -1, ChatType.GROUP, "renamed", null))
        // Re-adding user id 2 under another name keeps the stored user, so the lookup still reads
        // bob.
        accessControl.addUserIfRequired(bot.chat, User(2, "changed", null, null))
        accessControl.addUserIfRequired(other, bob)

        assertSame(bot.chat, again)
        // Members are listed in the order they joined the chat: the admin first, then bob.
        assertEquals(listOf(bot.admin, bob), accessControl.listUsers(bot.chat.id))
        assertEquals(listOf(bob), accessControl.listUsers(other.id))
        assertEquals("bob", accessControl.findUserById(2)?.userName)
    }

    @Test
    fun `assigning in a private chat creates the user's chat`() {
        // Assigning by a string rather than a chat creates a private chat whose id is the user's
        // id, 2.
        accessControl.assign("test", bob, setOf("EDITOR"))
        val chat = accessControl.findChat(2)!!

        assertEquals(ChatType.PRIVATE, chat.type)
        assertEquals(setOf("EDITOR"), accessControl.findUserRole(chat, bob)?.rolesNames)
    }
}
