package be.velsavia.tehanu.clients

import be.velsavia.tehanu.view.Precondition
import be.velsavia.tehanu.view.PreconditionEvaluationResult.FULFILLED
import be.velsavia.tehanu.view.PreconditionResolver
import be.velsavia.tehanu.view.SelectResult
import be.velsavia.tehanu.view.UserInput
import org.slf4j.LoggerFactory

/**
 * Walks a state's user input: asks for each field in turn through the client, takes the answers
 * and submits the input once no field is left.
 */
class UserInputManager(
  private val preconditionResolver: PreconditionResolver
) {
  companion object {
    private val logger = LoggerFactory.getLogger(UserInputManager::class.java)
  }

  /**
   * Starts the input a handler has just set up: its help message, its preconditions, then its first
   * field.
   */
  fun renderIfRequired(client: Client, state: State, update: Update) {
    val input = state.input ?: return
    val context = UpdateContext.new(client, state, update)

    logger.debug("rendering user input for handler ${state.handlerName}")
    input.getHelpMessage()?.let { client.sendMessage(it) }
    input.renderForm()
    fulfill(input.preconditions) { fulfilled ->
      if (fulfilled) {
        this.nextField(context, input)
      } else {
        // Nothing is asked when the input cannot start.
        while (input.hasMoreFields()) input.nextField().skip()
      }
    }
  }

  /**
   * Gives the update to the current field: a dirty field is drawn again, a rejected answer is
   * answered and the field asked again, and a completed field gives way to the next one.
   */
  fun select(client: Client, state: State, update: Update): SelectResult {
    val input = requireNotNull(state.input)
    val field = input.getCurrentField() ?: return SelectResult.skipped()
    val context = UpdateContext.new(client, state, update)
    val result = field.select(context)

    field.redrawIfRequired { client.redrawField(context, context.currentMessage.id, it) }
    val validationError = result.validationError
    if (validationError?.message != null) {
      client.sendMessage(context.createMessageBuilder().forChat(context.chat.id).text(validationError.message))
      client.renderField(context, field)
    } else if (result.isSuccess() && !result.skipped && !field.isActive()) {
      this.nextField(context, input)
    }
    return result
  }

  /**
   * Asks for the next field whose preconditions hold, skipping the others, or submits the input
   * when none is left.
   */
  private fun nextField(context: UpdateContext, input: UserInput) {
    if (!input.hasMoreFields()) {
      logger.debug("submitting user input")
      input.submitIfRequired(context)
      return
    }
    val field = input.nextField()
    fulfill(field.preconditions) { fulfilled ->
      if (fulfilled && field.isActive()) {
        context.client.renderField(context, field)
      } else {
        field.skip()
        this.nextField(context, input)
      }
    }
  }

  private fun fulfill(preconditions: List<Precondition>, done: (Boolean) -> Unit) {
    preconditionResolver.fulfill(preconditions) { result -> done(result == FULFILLED) }
  }
}
