package be.velsavia.tehanu.support

import be.velsavia.tehanu.clients.Trigger
import be.velsavia.tehanu.annotations.Trigger as TriggerAnnotation

/**
 * Base of the companions that build a trigger from its annotation.
 */
abstract class TriggerSupport {

    abstract fun new(name: String, triggerConfig: TriggerAnnotation): Trigger

    fun TriggerAnnotation.hasParam(name: String): Boolean =
        params.any { it.substringBefore("=") == name }

    /**
     * The last value given to the param, or null when it is absent or a flag.
     */
    fun TriggerAnnotation.getParam(name: String): String? = getParams(name).lastOrNull()

    fun TriggerAnnotation.getParams(name: String): List<String> =
        params.filter { it.substringBefore("=") == name && it.contains("=") }
            .map { it.substringAfter("=") }
}
