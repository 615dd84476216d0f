package be.velsavia.tehanu.view

import be.velsavia.tehanu.clients.UpdateContext

/**
 * This class represents a state/view change from one [View] to another [View].
 *
 * @property context The procedure requesting the transition.
 * @property handlerName The name of the handler to invoke in the target procedure.
 */
data class Transition(
    val context: UpdateContext,
    val handlerName: String
)
