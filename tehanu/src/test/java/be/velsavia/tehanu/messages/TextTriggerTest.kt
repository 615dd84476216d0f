/*
 * Checks TextTrigger.applies for triggers built from annotation parameters. Each parameter is
 * either key=value (contains, starts-with, ends-with, regex, distance, operator) or a bare flag
 * (ignore-case, normalize, stemming, strip-entities). matches wraps one text and its entities in a
 * ChatUpdate and evaluates it in English. texts maps several texts through the same parameters, so
 * each expected list lines up with the texts by position.
 */
package be.velsavia.tehanu.messages

import be.velsavia.tehanu.clients.model.Chat
import be.velsavia.tehanu.clients.model.ChatType
import be.velsavia.tehanu.clients.model.User
import be.velsavia.tehanu.i18n.Language
import be.velsavia.tehanu.messages.model.ChatUpdate
import be.velsavia.tehanu.messages.model.EntityType
import be.velsavia.tehanu.messages.model.MessageEntity
import be.velsavia.tehanu.messages.model.TextMessage
import be.velsavia.tehanu.annotations.Trigger
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class TextTriggerTest {
    private val chat = Chat.new("test", 1, ChatType.GROUP, "group", null)
    private val user = User(1, "user", null, null)

    private fun matches(params: List<String>, text: String, entities: List<MessageEntity> = emptyList()): Boolean {
        val trigger = TextTrigger.new("test", Trigger(TextTrigger::class, params.toTypedArray()))
        val message = TextMessage(1, DateTime.now(), false, false, text, entities)
        return trigger.applies(ChatUpdate.new(1, chat, user, message), Language.ENGLISH)
    }

    private fun texts(params: List<String>, vararg texts: String) = texts.map { matches(params, it) }

    @Test
    fun `contains applies its operator to the tokens`() {
        val texts = arrayOf("red and blue", "red", "green")
        // With no operator a text matches if any token occurs: red and blue, red, but not green.
        assertEquals(listOf(true, true, false), texts(listOf("contains=red", "contains=blue"), *texts))
        // operator=all needs both tokens, so only the first text matches.
        assertEquals(listOf(true, false, false), texts(listOf("contains=red", "contains=blue", "operator=all"), *texts))
        // operator=none matches only texts with neither token, here green.
        assertEquals(listOf(false, false, true), texts(listOf("contains=red", "contains=blue", "operator=none"), *texts))
        // Matching is case-sensitive by default, and ignore-case on the next line makes both
        // spellings match.
        assertEquals(listOf(false, true), texts(listOf("contains=RED"), "red", "RED"))
        assertEquals(listOf(true, true), texts(listOf("contains=RED", "ignore-case"), "red", "RED"))
    }

    @Test
    fun `starts-with, ends-with and regex must all hold`() {
        val params = listOf("starts-with=go", "ends-with=now", "regex=go \\w+ now", "ignore-case")
        // All three tests must pass. "go home later" fails ends-with, and "go to the park now"
        // fails the regex because \w+ spans a single word. Ignore-case applies to all three, so
        // "GO HOME NOW" matches.
        assertEquals(listOf(true, true, false, false), texts(params, "go home now", "GO HOME NOW", "go home later", "go to the park now"))
        // Without ignore-case, "Go" fails starts-with=go.
        assertEquals(listOf(true, false), texts(listOf("starts-with=go"), "go", "Go"))
    }

    @Test
    fun `distance matches similar words, normalize folds accents and stemming strips endings`() {
        // With distance=0.9, "helo" is close enough to "hello" while "bye" is not.
        assertEquals(listOf(true, false), texts(listOf("contains=hello", "distance=0.9"), "helo", "bye"))
        // normalize folds both the accent and the case, since "Un CAFÉ" matches cafe without
        // ignore-case.
        assertEquals(listOf(true, false), texts(listOf("contains=cafe", "normalize"), "Un CAFÉ", "tea"))
        // stemming lets "runs" match the token "running".
        assertEquals(listOf(true, false), texts(listOf("contains=running", "normalize", "stemming"), "he runs", "he sits"))
    }

    @Test
    fun `strip-entities removes mentions but keeps rich text`() {
        val entities = listOf(MessageEntity(EntityType.MENTION, "@bot"), MessageEntity(EntityType.RICH_TEXT, "ok"))
        // Without strip-entities the mention stays in the text and the full regex matches.
        assertEquals(true, matches(listOf("regex=@bot ok"), "@bot ok", entities))
        assertEquals(false, matches(listOf("regex=@bot ok", "strip-entities"), "@bot ok", entities))
        // strip-entities removes only the MENTION text, leaving " ok", while the RICH_TEXT
        // entity's text stays.
        assertEquals(true, matches(listOf("regex= ok", "strip-entities"), "@bot ok", entities))
        // Once "@Bot" is stripped no "bot" remains, even after normalizing case.
        assertEquals(false, matches(listOf("contains=bot", "normalize", "strip-entities"), "@Bot hello", listOf(MessageEntity(EntityType.MENTION, "@Bot"))))
    }

    @Test
    fun `updates without text never match`() {
        val trigger = TextTrigger.new("test", Trigger(TextTrigger::class, emptyArray()))
        // An update with no message does not match, even for a trigger with no conditions.
        assertFalse(trigger.applies(ChatUpdate.new(1, chat, user, null), Language.ENGLISH))
    }
}
