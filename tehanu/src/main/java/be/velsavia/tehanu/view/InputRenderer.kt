package be.velsavia.tehanu.view

import be.velsavia.tehanu.clients.UpdateContext
import be.velsavia.tehanu.view.ui.Control

/**
 * Support is decided per update context as well as per control, not per control alone.
 */
interface InputRenderer {
    /**
     * Check if this view can render the given [control].
     */
    fun supports(context: UpdateContext, control: Control): Boolean
}
