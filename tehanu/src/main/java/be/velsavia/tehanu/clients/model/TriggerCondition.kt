/*
 * Tells TriggerGroup how to combine its triggers: all of them, or any one.
 */
package be.velsavia.tehanu.clients.model

enum class TriggerCondition {
  ALL,
  ANY
}
