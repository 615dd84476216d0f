package be.velsavia.tehanu.clients.model

import be.velsavia.tehanu.clients.Trigger

/**
 * Represents a group of triggers combined according to a condition.
 */
data class TriggerGroup(
  val condition: TriggerCondition,
  val triggers: List<Trigger>
)
