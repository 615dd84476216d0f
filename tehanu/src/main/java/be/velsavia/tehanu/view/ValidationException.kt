/*
 * Unchecked exception carrying a ValidationErrorResult; both companion helpers build the result
 * and throw, never returning normally.
 */
package be.velsavia.tehanu.view

class ValidationException(
  val result: ValidationErrorResult
): RuntimeException() {
  companion object {
    fun throwWithMessage(message: String) {
      throw ValidationException(ValidationErrorResult.message(message))
    }

    fun throwWithTransition(transition: Transition) {
      throw ValidationException(ValidationErrorResult.transition(transition))
    }
  }
}
