package be.velsavia.tehanu.annotations

import kotlin.reflect.KClass

/**
 * A trigger of a handler function, built by the companion of [type], which extends
 * [be.velsavia.tehanu.support.TriggerSupport].
 *
 * @property params Params as "name=value", or "name" alone for a flag; a name may repeat.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
@Repeatable
annotation class Trigger(
    val type: KClass<out be.velsavia.tehanu.clients.Trigger>,
    val params: Array<String> = []
)
