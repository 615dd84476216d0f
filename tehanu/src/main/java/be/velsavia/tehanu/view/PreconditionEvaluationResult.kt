/*
 * Two-valued outcome of checking a precondition: fulfilled or unfulfilled.
 */
package be.velsavia.tehanu.view

enum class PreconditionEvaluationResult {
    FULFILLED,
    UNFULFILLED
}
