package be.velsavia.tehanu.view.ui

import be.velsavia.tehanu.clients.UpdateContext
import be.velsavia.tehanu.clients.model.User
import java.util.UUID

/**
 * A part of a field the user acts on, such as a keyboard. Actions carry the id of the part acted
 * on as their data.
 */
interface Control {
    fun contains(id: UUID): Boolean

    fun render()

    fun isActive(): Boolean

    fun keepAlive(): Boolean

    fun select(context: UpdateContext, from: User, controlId: UUID)

    /**
     * Runs [callback] on this control, then gives its value if it is complete, else null.
     */
    fun getValueIfCompleted(callback: Control.() -> Unit): Any?
}
