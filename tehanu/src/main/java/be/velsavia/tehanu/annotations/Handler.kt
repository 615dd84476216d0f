package be.velsavia.tehanu.annotations

import be.velsavia.tehanu.clients.model.TriggerCondition

/**
 * Marks a function `(UpdateContext) -> UpdateContext` as an update handler.
 *
 * @property name Handler name; with no [Trigger], a text message whose first word is this name.
 * @property condition How the function's [Trigger]s are combined.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Handler(
    val name: String,
    val condition: TriggerCondition = TriggerCondition.ANY
)
