/*
 * Tests dispatch end to end. Greeter's handlers are chosen by command name or by text triggers,
 * and each reply goes out through the recording client. Six texts are sent and four replies are
 * expected, so two of the texts must match nothing. Component records the start order: it is given
 * the Tehanu instance, initialize runs before the clients start, ready runs after, and start comes
 * last.
 */
package be.velsavia.tehanu

import be.velsavia.tehanu.annotations.Handler
import be.velsavia.tehanu.annotations.Trigger
import be.velsavia.tehanu.clients.UpdateContext
import be.velsavia.tehanu.clients.model.TriggerCondition
import be.velsavia.tehanu.messages.TextTrigger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TehanuTest {

    class Greeter {
        @Handler(name = "/hello")
        fun hello(context: UpdateContext): UpdateContext = context.answer("hello {0}", context.user.userName!!)

        @Handler(name = "weather")
        @Trigger(TextTrigger::class, ["contains=rain"])
        @Trigger(TextTrigger::class, ["contains=sun"])
        fun weather(context: UpdateContext): UpdateContext = context.talk("weather")

        /**
         * With ALL, both triggers must apply, whereas weather answers when either of its triggers
         * applies.
         */
        @Handler(name = "both", condition = TriggerCondition.ALL)
        @Trigger(TextTrigger::class, ["starts-with=both"])
        @Trigger(TextTrigger::class, ["ends-with=end"])
        fun both(context: UpdateContext): UpdateContext = context.talk("both")

        /**
         * The exception's message is sent back to the chat, as the last expected text shows.
         */
        @Handler(name = "/fail")
        fun fail(context: UpdateContext): UpdateContext = throw InvalidScopeException("not here")
    }

    class Component : BotAware, BotApplication {
        override lateinit var tehanu: Tehanu
        val calls = mutableListOf<String>()
        lateinit var client: RecordingClient

        override fun initialize() {
            calls.add("initialize started=${client.started}")
        }

        override fun ready() {
            calls.add("ready started=${client.started}")
        }

        override fun start() {
            calls.add("start")
        }
    }

    @Test
    fun `an update reaches the handler whose triggers apply and the reply goes out through the client`() {
        val bot = TestBot({ listOf(Greeter()) })

        bot.send(bot.admin, "/hello there")
        // No reply is expected: the text /hellothere is not the /hello command.
        bot.send(bot.admin, "/hellothere")
        bot.send(bot.admin, "it will rain")
        bot.send(bot.admin, "both sides end")
        // No reply is expected, since ALL also needs the ends-with=end trigger.
        bot.send(bot.admin, "both sides")
        bot.send(bot.admin, "/fail")

        assertEquals(listOf("hello admin", "weather", "both", "not here"), bot.client.texts())
        assertEquals(bot.chat.id, bot.client.sent[0].chatId)
        // The reply targets the triggering message, whose id is 1: send takes the first counter
        // value for the message and the second for the update.
        assertEquals(1L, bot.client.sent[0].replyTo?.id)
    }

    @Test
    fun `start serves the services, gives itself to BotAware objects and runs the hooks around the clients`() {
        val component = Component()
        // The handler factory runs inside TestBot's init, before tehanu.start, so the client is
        // set before any hook reads it.
        val bot = TestBot({ component.client = it.client; emptyList() }, components = listOf(component))

        assertSame(bot.tehanu, component.tehanu)
        assertEquals(listOf("initialize started=false", "ready started=true", "start"), component.calls)
        assertTrue(bot.client.started)
    }
}
