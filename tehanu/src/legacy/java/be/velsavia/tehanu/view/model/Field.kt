/*
 * Collects the answers for one form input and turns them into one value, read through Kotlin
 * property delegation. The configuration calls return the same Field, so they can be chained.
 * addInput stores each answer after the validators accept it, and pending says whether more
 * answers are still needed. On read, a buildValue callback builds the value from all stored
 * answers if one is set; otherwise PropertyBinder reads them for the delegated property. Button
 * lookups go through the optional keyboard.
 */
package be.velsavia.tehanu.view.model

import be.velsavia.tehanu.i18n.MessageSource
import be.velsavia.tehanu.messages.model.MessageOptions
import be.velsavia.tehanu.messages.model.ParamValue
import be.velsavia.tehanu.support.ObjectMapperFactory
import be.velsavia.tehanu.support.PropertyBinder
import be.velsavia.tehanu.view.UserInput

import java.util.UUID

import kotlin.reflect.KProperty

/**
 * It defines the field for an input which is part of an form.
 */
class Field(
        private val userInput: UserInput,
        val helpMessage: String,
        val options: MessageOptions? = null,
        val messages: MessageSource
) {

    /**
     * Answers are kept in arrival order and are never cleared here, so every answer added is seen
     * by buildValue or PropertyBinder.
     */
    private val rawValues = mutableListOf<Any>()
    private val validators = mutableListOf<Field.(value: String) -> Unit>()
    private var buildValue: (Field.(list: List<Any>) -> Any)? = null
    /**
     * This is the expected number of answers. The default of 0 means a single answer is enough.
     */
    private var answers: Int = 0

    internal var keyboard: Keyboard? = null
        private set

    fun keyboard(callback: Keyboard.() -> Unit): Field {
        keyboard = Keyboard(userInput).also(callback)
        return this
    }

    fun validator(newValidator: Field.(value: String) -> Unit): Field {
        this.validators.add(newValidator)
        return this
    }

    fun buildValue(callback: Field.(list: List<Any>) -> Any): Field {
        buildValue = callback
        return this
    }

    fun expectedAnswers(numberOfAnswers: Int): Field {
        answers = numberOfAnswers
        return this
    }

    fun parseParams(text: String): List<ParamValue> = userInput.parseParams(text)

    /**
     * The text is written as a JSON string, quotes and backslashes escaped, so the mapper reads it
     * as one and converts it to T.
     */
    inline fun <reified T> parseValue(value: String) = ObjectMapperFactory
            .snakeCaseMapper
            .let { it.readValue(it.writeValueAsString(value), T::class.java) }

    operator fun <T> getValue(thisRef: Any?, property: KProperty<*>): T {
        // When no callback is set, the safe call gives null and the elvis falls back to
        // PropertyBinder for the property being delegated.
        return buildValue?.invoke(this, rawValues) as T
            ?: PropertyBinder(property).read(rawValues) as T
    }

    internal fun findButton(buttonId: UUID): Button? {
        return keyboard?.findButton(buttonId)
    }

    internal fun addInput(value: Any): Field {
        if (value is String) {
            // Only String values are validated. A validator rejects a value by throwing, and that
            // also keeps the value out of rawValues.
            validators.forEach { it(this, value) }
        }
        rawValues.add(value)
        return this
    }

    internal fun pending(): Boolean {
        // With answers = 3 and two values stored, this is true. With answers = 0 it is true only
        // until the first value arrives, and a negative count is never pending.
        return answers > 0 && rawValues.size < answers || answers == 0 && rawValues.isEmpty()
    }

    internal fun hasActiveButtons(): Boolean = keyboard?.hasActiveButtons() ?: false

    internal fun hasButton(buttonId: UUID): Boolean {
        return keyboard?.buttons()?.any { it.id == buttonId } ?: false
    }

    companion object {
        fun new(
                userInput: UserInput,
                helpMessage: String,
                options: MessageOptions? = null,
                messages: MessageSource
        ) = Field(userInput, helpMessage, options, messages)
    }

}
