/*
 * Extension checks on UserInput that return quietly on success and throw ValidationException on
 * failure, carrying either a message or a transition.
 */
package be.velsavia.tehanu.view

object Validators {
  /**
   * Digits, then an optional dot and optional digits: "12", "12." and "3.5" pass; "-1", ".5" and
   * "" fail.
   */
  private val NUMBER_FORMAT = "^\\d+\\.?\\d*$".toRegex()

  fun UserInput.assertNumber(
    number: String,
    message: String? = null
  ) = assert(
    NUMBER_FORMAT.matches(number),
    message
      ?: this.messages.get("view-fields-validation-invalidNumber")
  )

  fun UserInput.assertNumber(
    number: String,
    transition: Transition
  ) = assert(NUMBER_FORMAT.matches(number), transition = transition)

  fun UserInput.assertRequired(
    expression: Boolean,
    message: String? = null
  ) = assert(
    expression,
    message
      ?: this.messages.get("view-fields-validation-required")
  )

  fun UserInput.assertRequired(
    expression: Boolean,
    transition: Transition
  ) = assert(expression, transition = transition)

  /**
   * When both are given, the transition takes precedence over the message.
   */
  private fun assert(
    assertion: Boolean,
    message: String? = null,
    transition: Transition? = null,
  ) {
    if (assertion) {
      // nothing to do
      return
    }

    if (transition != null) {
      ValidationException.throwWithTransition(transition)
    } else {
      ValidationException.throwWithMessage(message!!)
    }
  }
}
