package be.velsavia.tehanu.view.ui

import be.velsavia.tehanu.clients.UpdateContext
import be.velsavia.tehanu.clients.model.User
import java.util.UUID

enum class KeyboardMode {
    /** A click gives the clicked button's value. */
    SINGLE_SELECTION,

    /** Clicks choose and unchoose buttons; the done button gives the list of chosen values. */
    MULTIPLE_SELECTION
}

class Button(
    val id: UUID,
    private val title: String,
    val value: Any
) {
    internal var selected = false

    fun title(): String = if (selected) "$SELECTED_MARK $title" else title

    companion object {
        const val SELECTED_MARK = "✔"
    }
}

/**
 * Buttons of a field, drawn by the client [lineLength] in a row.
 */
class Keyboard(val mode: KeyboardMode) : Control {
    var lineLength: Int? = null
    private val buttons = mutableListOf<Button>()
    private val doneButton = Button(UUID.randomUUID(), DONE_TITLE, DONE_TITLE)
    private var value: Any? = null

    fun button(title: String, value: Any): Button =
        Button(UUID.randomUUID(), title, value).also { buttons.add(it) }

    fun buttons(): List<Button> =
        if (mode == KeyboardMode.MULTIPLE_SELECTION) buttons + doneButton else buttons.toList()

    override fun contains(id: UUID): Boolean = buttons().any { it.id == id }

    /** The client draws the buttons. */
    override fun render() = Unit

    override fun isActive(): Boolean = value == null

    override fun keepAlive(): Boolean = false

    override fun select(context: UpdateContext, from: User, controlId: UUID) {
        val button = buttons().first { it.id == controlId }
        value = when {
            mode == KeyboardMode.SINGLE_SELECTION -> button.value
            button == doneButton -> buttons.filter { it.selected }.map { it.value }
            else -> null.also { button.selected = !button.selected }
        }
    }

    override fun getValueIfCompleted(callback: Control.() -> Unit): Any? {
        callback(this)
        return value
    }

    companion object {
        const val DONE_TITLE = "Done"
    }
}

/**
 * Adds a keyboard to this field.
 */
fun Field.keyboard(
    mode: KeyboardMode = KeyboardMode.SINGLE_SELECTION,
    callback: Keyboard.() -> Unit
): Keyboard = Keyboard(mode).also(callback).also { registerControl(it) }
