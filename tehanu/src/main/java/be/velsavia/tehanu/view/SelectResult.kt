/*
 * Outcome of a control selection, built through the companion factories; a result counts as
 * success whenever it carries no validation error.
 */
package be.velsavia.tehanu.view

/**
 * The result from a [Control] selection.
 */
data class SelectResult(
    val feedbackMessage: String?,
    val validationError: ValidationErrorResult?,
    val skipped: Boolean
) {

    companion object {
        fun skipped() = SelectResult(null, null, true)

        fun validationError(validationError: ValidationErrorResult) = SelectResult(
            feedbackMessage = null,
            validationError = validationError,
            skipped = false
        )
        fun success() = SelectResult(null, null, false)
    }

    /**
     * isSuccess is the inverse of this check, so a skipped result also counts as success.
     */
    fun hasValidationError() = validationError != null

    /**
     * Indicator of successful/correct selection of element(s).
     */
    fun isSuccess() = validationError == null

}
