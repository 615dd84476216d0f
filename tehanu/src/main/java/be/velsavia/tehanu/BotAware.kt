/*
 * Marks a type holding a mutable Tehanu reference that callers can assign.
 */
package be.velsavia.tehanu

interface BotAware {
    var tehanu: Tehanu
}
