/*
 * Field collects the input for one form entry, either from callback actions on its registered
 * controls or straight from a message's text, location or media. select picks the value from the
 * incoming update, addValue runs the validators and stores it in rawValues, and getValue later
 * reads those values as a property delegate. isActive decides whether the field still wants input:
 * it wants input while nothing is stored or any control is active, unless skip() was called.
 * select sets dirty when a control handles an action, and redrawIfRequired runs its callback once
 * and clears it.
 */
package be.velsavia.tehanu.view.ui

import be.velsavia.tehanu.clients.UpdateContext
import be.velsavia.tehanu.clients.model.Action
import be.velsavia.tehanu.clients.model.User
import be.velsavia.tehanu.messages.model.Message
import be.velsavia.tehanu.support.PropertyBinder
import be.velsavia.tehanu.view.Precondition
import be.velsavia.tehanu.view.PreconditionBuilder
import be.velsavia.tehanu.view.SelectResult
import be.velsavia.tehanu.view.ValidationErrorResult
import be.velsavia.tehanu.view.ValidationException
import java.util.UUID
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

class Field(
    val isGroup: Boolean,
    val helpMessage: String?,
    val helpMessageArgs: List<String>
) {

    companion object {
        fun new(helpMessage: String, args: List<String> = emptyList()) =
            Field(false, helpMessage, args)

        fun group() = Field(true, null, emptyList())
    }

    private val rawValues = ArrayList<Any>()
    private val validators = ArrayList<Field.(Any) -> Unit>()
    /**
     * When set, this replaces PropertyBinder in getValue and is called even if rawValues is empty.
     */
    private var resolveValue: ((Field, List<Any>) -> Any)? = null
    private val controls = ArrayList<Control>()
    /**
     * Set inside a control's completion block in select and cleared only by redrawIfRequired.
     */
    private var dirty = false
    var skipped = false
        private set
    internal val preconditions = ArrayList<Precondition>()

    fun registerControl(control: Control): Field {
        controls.add(control)
        return this
    }

    fun findControlById(id: UUID) = controls.find { it.contains(id) }

    @Suppress("UNCHECKED_CAST")
    fun <T : Control> findControlsByType(type: KClass<T>): List<T> =
        controls.filter { it::class == type } as List<T>

    /**
     * action.data must be a UUID string, because UUID.fromString throws IllegalArgumentException
     * otherwise.
     */
    fun applies(action: Action): Boolean {
        val controlId = UUID.fromString(action.data)
        return controls.any { it.contains(controlId) }
    }

    fun render(): Field {
        controls.forEach { it.render() }
        return this
    }

    fun select(context: UpdateContext): SelectResult {
        val message: Message = context.currentMessage
        val from: User = context.user
        val action = context.update.action

        // A field with controls reacts only to button actions, so a typed message while it is
        // active is skipped.
        if (!isActive() || (controls.isNotEmpty() && action == null)) {
            return SelectResult.skipped()
        }

        val valueIfCompleted = if (action != null) {
            val controlId = UUID.fromString(action.data)
            val control = findControlById(controlId)
                ?: throw RuntimeException("Control with id $controlId not found")
            // The block marks the field dirty so the caller redraws it after the control handles
            // the action.
            control.getValueIfCompleted {
                select(context, from, controlId)
                dirty = true
            }
        } else if (message.hasText()) {
            message.text
        } else if (message.hasLocation()) {
            message.location
        } else if (message.hasMedia()) {
            message.files
        } else {
            throw RuntimeException("Cannot resolve selected value")
        }

        // A null from a control means selection is not finished: success is returned and nothing
        // is stored, so the field stays active.
        if (valueIfCompleted != null) {
            return addValue(valueIfCompleted)
        }

        return SelectResult.success()
    }

    fun validator(newValidator: Field.(Any) -> Unit): Field {
        validators.add(newValidator)
        return this
    }

    fun skip(): Field {
        skipped = true
        return this
    }

    fun precondition(callback: PreconditionBuilder.() -> Unit): Field {
        val builder = PreconditionBuilder()
        callback(builder)
        preconditions.add(Precondition.new(builder.evaluator, builder.resolver))
        return this
    }

    fun resolveValue(callback: Field.(List<Any>) -> Any): Field {
        resolveValue = callback
        return this
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> getValue(thisRef: Any?, property: KProperty<*>): T {
        return if (resolveValue != null) {
            resolveValue?.invoke(this, rawValues)
        } else {
            if (rawValues.isEmpty()) {
                throw RuntimeException("no value resolved for this field")
            }
            PropertyBinder(property).read<T>(rawValues)
        } as T
    }

    /**
     * Example: one stored value and no active control gives false, while an empty field gives true
     * until skip() is called.
     */
    fun isActive(): Boolean {
        val activeControl = controls.any { it.isActive() }
        return (activeControl || rawValues.isEmpty()) && !skipped
    }

    fun keepAlive(): Boolean {
        return controls.any { it.keepAlive() }
    }

    fun redrawIfRequired(callback: (Field) -> Unit): Field {
        if (dirty) {
            callback(this)
            dirty = false
        }
        return this
    }

    internal fun rawValues(): List<Any> = rawValues

    @Suppress("UNCHECKED_CAST")
    internal fun addValue(value: Any): SelectResult {
        // Validators run before storing, so a rejected value leaves rawValues unchanged, and the
        // first validator that throws stops the rest.
        try {
            for (validator in validators) {
                validator(this, value)
            }

            // Collections are flattened into the raw values.
            when (value) {
                is Collection<*> -> rawValues.addAll(value as Collection<Any>)
                else -> rawValues.add(value)
            }

            return SelectResult.success()

        } catch (cause: IllegalArgumentException) {
            // The exception's message becomes the user-facing error text, falling back to
            // "validation error" when it has none.
            return SelectResult.validationError(
                ValidationErrorResult.message(cause.message ?: "validation error")
            )
        } catch (cause: ValidationException) {
            return SelectResult.validationError(cause.result)
        }
    }

}
