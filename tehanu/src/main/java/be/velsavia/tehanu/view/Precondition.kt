package be.velsavia.tehanu.view

/**
 * A precondition is a sort of requirement that must be fulfilled
 * prior to render the view that depends on it.
 *
 * @property evaluator Represents a condition that must be fulfilled. Example: The session must have a value set from a previous interaction
 * @property resolver A function to resolve the precondition in case it was unfulfilled. Example: Restart the session
 */
class Precondition(
    var evaluator: () -> PreconditionEvaluationResult,
    val resolver: () -> Any,
    private var satisfied: Boolean = false
) {

    companion object {
        fun new(
            evaluator: () -> PreconditionEvaluationResult,
            resolver: () -> Any,
        ): Precondition = Precondition(evaluator, resolver)

        /**
         * Same as new, but typed for resolvers that return nothing, so their result can never be a
         * Transition.
         */
        fun empty(
            evaluator: () -> PreconditionEvaluationResult,
            resolver: () -> Unit
        ): Precondition = Precondition(evaluator, resolver)
    }

    /**
     * Evaluate if the requirement is fulfilled.
     * Force a reevaluation if needed.
     */
    fun evaluate() = if (satisfied)
        /**
         * Once fulfilled, the result is cached and the evaluator is never called again, even if
         * its condition later changes.
         */
        PreconditionEvaluationResult.FULFILLED
    else {
        val result = evaluator()
        // An unfulfilled result leaves satisfied false, so the next call runs the evaluator again.
        satisfied = result == PreconditionEvaluationResult.FULFILLED
        result
    }

    /**
     * Check if the last evaluation was fulfilled.
     */
    fun satisfied() = satisfied

}
