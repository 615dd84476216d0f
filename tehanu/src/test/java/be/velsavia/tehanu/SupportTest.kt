/*
 * Tests the support services: texts looked up by key and filled with args, media content read from
 * a file URL, and Memory written to a JSON file. Each test builds a TestBot with no handlers, then
 * checks what the recording client sent or what a fresh service reads back.
 */
package be.velsavia.tehanu

import be.velsavia.tehanu.acl.AccessControl
import be.velsavia.tehanu.clients.State
import be.velsavia.tehanu.clients.UpdateContext
import be.velsavia.tehanu.i18n.MessageSource
import be.velsavia.tehanu.media.model.MediaFile
import be.velsavia.tehanu.messages.model.ChatUpdate
import be.velsavia.tehanu.store.Memory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SupportTest {

    @Test
    fun `a text written as a key is looked up and its args filled in`() {
        val bot = TestBot({ emptyList() })
        val context = UpdateContext.new(bot.client, State.initial(bot.chat, bot.admin, "test", bot.messages),
            ChatUpdate.new(1, bot.chat, bot.admin, null))

        // The text is a whole {key}, so the bundle text is used and the two args fill its
        // placeholders.
        context.talk("{handler-security-addUser-success}", "bob", "EDITOR")
        context.talk("{0} and {1}", "plain", "text")
        context.talk("{0}", "alone")
        // An unknown key is sent exactly as written, braces included, because format falls back to
        // the text itself.
        context.talk("{no-such-key}")

        assertEquals(listOf("User bob now has the roles: EDITOR", "plain and text", "alone", "{no-such-key}"), bot.client.texts())
        assertEquals("User 7 not found, try again.", MessageSource()["handler-security-error-user-not-found", 7])
    }

    @Test
    fun `the content of a media file is read`(@TempDir dir: File) {
        val bot = TestBot({ emptyList() })
        val file = File(dir, "photo.txt").apply { writeText("content") }
        val context = UpdateContext.new(bot.client, State.initial(bot.chat, bot.admin, "test", bot.messages),
            ChatUpdate.new(1, bot.chat, bot.admin, null))

        // A file URI works because MediaManager opens any URL as a stream.
        val content = context.readContent(MediaFile("1", "photo.txt", "text/plain", file.toURI().toString()))

        assertEquals("content", content.use { it.reader().readText() })
    }

    @Test
    fun `memory written to a file is read back`(@TempDir dir: File) {
        val file = File(dir, "memory.json")
        val bot = TestBot({ emptyList() }, Memory(file))
        val bob = bot.user(2, "bob")
        bot.accessControl.assign(bot.chat, bob, setOf("EDITOR"))

        // A second Memory on the same file reads back the slots the first one wrote, so a new
        // AccessControl sees the same chats, users and roles.
        val restored = AccessControl(bot.tehanu.getService(be.velsavia.tehanu.config.SecurityConfig::class), Memory(file))

        assertEquals(listOf(bot.chat), restored.listChats())
        assertEquals(listOf(bot.admin, bob), restored.listUsers(bot.chat.id))
        assertEquals(setOf("EDITOR"), restored.findUserRole(bot.chat, bob)?.rolesNames)
    }
}
