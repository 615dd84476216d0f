/*
 * Routes each incoming update to a conversation state and runs the handler that state names.
 * dispatch resolves a state: a matching handler starts a fresh state at the front of activeStates,
 * otherwise an existing state that applies is reused. States waiting for input go to the input
 * manager, and the rest run their handler. resolveNextState then keeps the state, returns to its
 * previous one through the continue callback, or drops final states. transitionTo swaps a state
 * for its next one and runs it.
 */
package be.velsavia.tehanu.clients

import be.velsavia.tehanu.AccessDeniedException
import be.velsavia.tehanu.InvalidScopeException
import be.velsavia.tehanu.view.Transition
import java.util.UUID
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class UpdateDispatcher {
  companion object {
    private val logger: Logger = LoggerFactory.getLogger(UpdateDispatcher::class.java)
  }

  /**
   * Newest first: resolveState inserts at index 0 and looks states up with firstOrNull, so a fresh
   * state wins over older ones that also apply.
   */
  internal val activeStates = mutableListOf<State>()
  /**
   * Names are unique because addHandlers skips duplicates, and the first registered handler that
   * applies wins.
   */
  private val handlers = mutableListOf<UpdateHandler>()

  // The clients dispatch from their own threads; one update is handled at a time.
  @Synchronized
  fun dispatch(client: Client, update: Update): State? {
    val state = this.resolveState(update)

    return if (state != null) {
      if (state.waitingInput()) {
        this.reportInput(client, state, update)
      } else {
        val nextState = this.exec(client, state, update)

        this.evict()

        return nextState
      }
    } else {
      null
    }
  }

  fun transitionTo(transition: Transition, continueCallback: () -> Unit): State {
    val context = transition.context
    val stateId = context.state.id
    val state = this.findState(stateId)
    // The callback given to next puts the original state back under its id and then calls
    // continueCallback. resolveNextState invokes it once a state with a previous one stops waiting
    // for input.
    val nextState = this.updateState(stateId, state.next(transition.handlerName) {
      this.updateState(state.id, state)

      continueCallback.invoke()
    })

    return this.exec(
      client = context.client,
      state = nextState,
      update = context.update
    )
  }

  internal fun resolveState(update: Update): State? {
    logger.debug("resolving state for update ${update.updateId}")

    val handler = handlers.firstOrNull { it.applies(update) }
    val applicableState = activeStates.firstOrNull { it.applies(update) }

    return if (handler != null) {
      // A newly matching handler replaces the current state unless its input is kept alive.
      if (applicableState?.input?.keepAlive() == false) {
        logger.debug(
          "removing existing state for handler ${applicableState.handlerName}, " +
          "new handler matches: ${handler.name}"
        )

        this.remove(applicableState.id)
      }

      logger.debug("creating new state for handler ${handler.name}")

      State.initial(update.chat, update.user, handler.name, handler.messageSource).also {
        activeStates.add(0, it)
      }
    } else if (applicableState != null) {
      logger.debug("found existing state for handler ${applicableState.handlerName}")

      applicableState
    } else {
      logger.debug("there is no matching state or handler for update ${update.updateId}")

      null
    }
  }

  private fun reportInput(client: Client, state: State, update: Update): State {
    logger.debug("processing user input for update ${update.updateId}")

    val inputManager = client.serviceProvider.getService(UserInputManager::class)
    val result = inputManager.select(
      client = client,
      state = state,
      update = update
    )

    if (result.hasValidationError()) {
      // Only a validation error that carries a transition is acted on, and other errors fall
      // through to resolveNextState. Once the transition finishes, the same update is fed to
      // reportInput again.
      if (result.validationError?.isTransition() == true) {
        val transition = result.validationError?.transition!!

        return this.transitionTo(transition) {
          this.reportInput(client, state, update)
        }
      }
    }

    return this.resolveNextState(state)
  }

  private fun exec(client: Client, state: State, update: Update): State {
    val handler = this.getHandler(state.handlerName)
    val context = UpdateContext.new(client, state, update)

    logger.debug(
      "Executing handler ${handler.name} " +
      "on chat ${context.update.chat} " +
      "by user ${context.update.user}"
    )

    val builder = context.createMessageBuilder().forChat(update.chat?.id)
    val inputManager = client.serviceProvider.getService(UserInputManager::class)

    try {
      handler.exec(context)
      inputManager.renderIfRequired(
        client = client,
        state = state,
        update = update
      )
    } catch (cause: InvalidScopeException) {
      // Scope and access errors become a chat message and the state still advances, while any
      // other exception leaves dispatch.
      client.sendMessage(builder.text(cause.message))
    } catch (cause: AccessDeniedException) {
      client.sendMessage(builder.text(cause.message))
    }

    return this.resolveNextState(state)
  }

  private fun resolveNextState(currentState: State): State {
    // The state is looked up again by id because the handler may have replaced it through
    // updateState.
    val nextState = this.findState(currentState.id)

    return if (nextState.waitingInput()) {
      nextState
    } else {
      // With a previous state, final states are evicted and the callback runs before the previous
      // state is returned.
      if (nextState.previous != null) {
        this.evict()
        nextState.continueCallback.invoke()

        nextState.previous
      } else {
        this.evict()

        nextState
      }
    }
  }

  fun addHandlers(candidateHandlers: List<UpdateHandler>): UpdateDispatcher {
    logger.debug("adding new handlers")
    candidateHandlers.forEach {
      val definedHandler = this.handlers.any { existingHandler ->
        existingHandler.name == it.name
      }

      if (definedHandler) {
        logger.debug("handler ${it.name} already exist, skipping")
      } else {
        logger.debug("registering handler ${it.name}")
        this.handlers.add(it)
      }
    }

    return this
  }

  private fun getHandler(handlerName: String): UpdateHandler {
    logger.debug("looking for handler $handlerName")
    // A state naming an unregistered handler makes this throw.
    return this.handlers.firstOrNull { it.name == handlerName }
      ?: throw RuntimeException("Handler '$handlerName' not found")
  }

  internal fun findState(stateId: UUID): State {
    logger.debug("looking for state $stateId")
    // single throws when zero or more than one state has this id.
    return this.activeStates.single { it.id == stateId }
  }

  internal fun updateState(id: UUID, nextState: State): State {
    logger.debug("updating state $id")
    // Order is kept. If no id matches, nothing changes, yet nextState is still returned.
    this.activeStates.replaceAll {
      if (it.id == id) {
        nextState
      } else {
        it
      }
    }

    return nextState
  }

  internal fun evict() {
    logger.debug("removing all final states")
    // A final state that is still waiting for input is kept.
    this.activeStates.removeIf { it.final && !it.waitingInput() }
  }

  private fun remove(id: UUID) {
    this.activeStates.removeIf { it.id == id }
  }
}
