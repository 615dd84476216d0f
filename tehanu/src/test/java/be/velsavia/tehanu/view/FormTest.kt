/*
 * Tests the userInput form DSL end to end: fields asked in turn, validators that re-ask, enum,
 * date and multi-select fields, preconditions and validators that hand off to another handler and
 * return, and a user picker. Forms keeps nickname and cities across handlers. /nickname and /setup
 * change that state, and /profile and /travel read it when control comes back. TestBot registers
 * one Forms and one Picker, and the tests then read the client's texts, rendered prompts and
 * redraws, plus the dispatcher's leftover states.
 */
package be.velsavia.tehanu.view

import be.velsavia.tehanu.TestBot
import be.velsavia.tehanu.acl.AccessControl
import be.velsavia.tehanu.acl.view.UserInfo
import be.velsavia.tehanu.acl.view.user
import be.velsavia.tehanu.annotations.Handler
import be.velsavia.tehanu.clients.UpdateContext
import be.velsavia.tehanu.view.Validators.assertNumber
import be.velsavia.tehanu.view.Validators.assertRequired
import be.velsavia.tehanu.view.model.dateTime
import be.velsavia.tehanu.view.ui.KeyboardMode
import be.velsavia.tehanu.view.ui.enumeration
import be.velsavia.tehanu.view.ui.keyboard
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FormTest {
    enum class Color { RED, BLUE }

    class Forms {
        var nickname: String? = null
        val cities = mutableListOf<String>()

        @Handler(name = "/order")
        fun order(context: UpdateContext): UpdateContext = context.userInput("Let us order") {
            // "ten" fails assertNumber and the field is asked again, "10" passes and is bound as
            // an Int.
            val amount: Int by field("amount?") { validator { assertNumber(it as String) } }
            // The length must exceed 2, so "al" is refused and "alice" accepted.
            val name: String by field("name?") { validator { assertRequired((it as String).length > 2) } }
            // The typed GREEN is not what fills this field: BLUE comes from the click, and color?
            // is rendered only once.
            val color: String by enumeration<Color>("color?")
            // "31/31/2024" is refused and re-asked, "31/12/2024" is accepted and yields year 2024.
            val date: DateTime by dateTime("date?")
            // Clicks toggle the buttons: A, B, A leaves only B selected. The bound list holds the
            // buttons' second values, so it reads [b].
            val tags: List<String> by field("tags?") {
                keyboard(KeyboardMode.MULTIPLE_SELECTION) {
                    button("A", "a")
                    button("B", "b")
                }
            }
            onSubmit { talk("ordered $amount $name $color ${date.year} $tags") }
        }

        @Handler(name = "/profile")
        fun profile(context: UpdateContext): UpdateContext = context.userInput {
            precondition {
                // The precondition passes only once a nickname is set. Otherwise it is rejected
                // and the resolution below runs.
                it.evaluate { if (nickname != null) it.resolve() else it.reject() }
                // On rejection control moves to /nickname, whose submit sets nickname before
                // /profile resumes.
                it.resolve { transitionTo("/nickname") }
            }
            onSubmit { talk("profile of $nickname") }
        }

        @Handler(name = "/nickname")
        fun nickname(context: UpdateContext): UpdateContext = context.userInput {
            val value: String by field("nickname?")
            onSubmit { nickname = value }
        }

        @Handler(name = "/travel")
        fun travel(context: UpdateContext): UpdateContext = context.userInput {
            val city: String by field("city?") {
                // While cities is empty the answer is refused and /setup runs. On return the same
                // answer "Gent" is validated again and passes.
                validator { assertRequired(cities.isNotEmpty(), transitionTo("/setup")) }
            }
            onSubmit { talk("travel to $city") }
        }

        @Handler(name = "/setup")
        fun setup(context: UpdateContext): UpdateContext = context.talk("setting up").also { cities.add("Gent") }
    }

    class Picker(private val accessControl: AccessControl) {
        @Handler(name = "/pick")
        fun pick(context: UpdateContext): UpdateContext = context.userInput {
            // Users of the current chat are offered as buttons, and a click binds that user's
            // UserInfo.
            val who: UserInfo by user("who?", accessControl, context.chat, buttons = true)
            onSubmit { talk("picked ${who.userName}") }
        }
    }

    /**
     * Kept in a field so tests can read nickname after the dialog ends.
     */
    private val forms = Forms()
    private val bot = TestBot({ listOf(forms, Picker(it.accessControl)) })

    @Test
    fun `fields are asked in turn, bad answers asked again, values bound and submitted`() {
        bot.send(bot.admin, "/order")
        listOf("ten", "10", "al", "alice", "GREEN").forEach { bot.send(bot.admin, it) }
        bot.click(bot.admin, "BLUE")
        listOf("31/31/2024", "31/12/2024").forEach { bot.send(bot.admin, it) }
        listOf("A", "B", "A", "Done").forEach { bot.click(bot.admin, it) }

        val texts = bot.client.texts()
        assertEquals("Let us order", texts.first())
        assertEquals("ordered 10 alice BLUE 2024 [b]", texts.last())
        assertEquals(listOf("amount?", "amount?", "name?", "name?", "color?", "date?", "date?", "tags?"),
            bot.client.rendered.map { it.helpMessage })
        assertEquals(
            listOf("view-fields-validation-invalidNumber", "view-fields-validation-required").map { bot.messages[it] },
            texts.filter { it.contains("valid") || it.contains("required") })
        assertEquals(5, bot.client.redrawn.size)
        // After submit no form state is left pending.
        assertEquals(0, bot.dispatcher.activeStates.size)
    }

    @Test
    fun `a precondition resolved by a transition runs the other handler and comes back`() {
        bot.send(bot.admin, "/profile")
        bot.send(bot.admin, "neo")

        assertEquals(listOf("nickname?", "profile of neo"), bot.client.texts())
    }

    @Test
    fun `a text answer with quotes and a backslash is bound as it was sent`() {
        bot.send(bot.admin, "/nickname")
        bot.send(bot.admin, """say "hi" \o/""")

        assertEquals("""say "hi" \o/""", forms.nickname)
    }

    @Test
    fun `a validator answers with a transition and the answer is taken again on the way back`() {
        bot.send(bot.admin, "/travel")
        bot.send(bot.admin, "Gent")

        assertEquals(listOf("city?", "setting up", "travel to Gent"), bot.client.texts())
    }

    @Test
    fun `a user field with buttons takes the clicked user`() {
        bot.user(2, "bob")
        bot.send(bot.admin, "/pick")
        bot.click(bot.admin, "@bob")

        assertEquals(listOf("who?", "picked bob"), bot.client.texts())
    }

    @Test
    fun `a new command replaces a pending form and other users' messages do not answer it`() {
        bot.send(bot.admin, "/order")
        // Bob's answer does not fill the admin's pending form, so amount? is not asked again.
        bot.send(bot.user(2, "bob"), "12")
        // The new command drops the pending /order. Its precondition then moves on to /nickname.
        bot.send(bot.admin, "/profile")
        bot.send(bot.admin, "neo")

        assertEquals(listOf("amount?", "nickname?"), bot.client.rendered.map { it.helpMessage })
        assertEquals("profile of neo", bot.client.texts().last())
    }
}
