package be.velsavia.tehanu.view

class PreconditionBuilder {

    /**
     * Must be set through evaluate(callback) before it is read, otherwise access throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var evaluator: () -> PreconditionEvaluationResult
    /**
     * Defaults to a no-op, so an unfulfilled precondition without a resolver is only evaluated
     * again.
     */
    internal var resolver: () -> Any = { }

    /**
     * The evaluation result can be either fulfilled only.
     */
    fun resolve() = PreconditionEvaluationResult.FULFILLED

    /**
     * The evaluation result can be unfulfilled only.
     */
    fun reject() = PreconditionEvaluationResult.UNFULFILLED

    /**
     * Evaluation function for this precondition.
     */
    fun evaluate(callback: () -> PreconditionEvaluationResult) {
        evaluator = callback
    }

    /**
     * Resolution function for this precondition.
     */
    fun resolve(callback: () -> Any) {
        resolver = callback
    }

    /**
     * Simple no-op method to be used as filler for resolvers that are not relevant.
     */
    internal fun noop(callback: () -> Unit) {
        // Writes the same field as resolve(callback); whichever is called last wins.
        resolver = callback
    }

}
