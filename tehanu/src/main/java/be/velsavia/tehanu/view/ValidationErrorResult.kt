/*
 * Describes a failed validation as either a message or a transition; each factory sets exactly
 * one.
 */
package be.velsavia.tehanu.view

data class ValidationErrorResult(
  val message: String?,
  val transition: Transition?
) {
  fun isTransition(): Boolean = this.transition != null

  companion object {
    fun message(text: String) = ValidationErrorResult(text, null)
    fun transition(transition: Transition) = ValidationErrorResult(null, transition)
  }
}
