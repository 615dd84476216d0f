/*
 * Declares three no-argument lifecycle hooks; nothing here enforces their call order.
 */
package be.velsavia.tehanu

interface BotApplication {

    fun initialize()

    fun ready()

    fun start()
}
