/*
 * Abstract lookup that returns a service instance typed by the requested Kotlin class.
 */
package be.velsavia.tehanu

import kotlin.reflect.KClass

abstract class BotServiceProvider {
    abstract fun <T: Any> getService(type: KClass<T>): T
}
