/*
 * Keeps the active conversation states in one list and routes updates to them. resolve starts a
 * new conversation when a handler claims the update, replacing any state that already applied;
 * otherwise it returns the matching existing state. States then call find, update and evict while
 * they resolve their transitions.
 */
package be.velsavia.tehanu.messages

import be.velsavia.tehanu.messages.model.Update
import java.util.UUID

class StateManager(private val handlerProvider: HandlerProvider) {
    internal val activeStates = mutableListOf<State>()

    fun resolve(
        client: Client,
        update: Update): State? {
        val handler = handlerProvider.find(update)
        // If several active states apply, the first one in the list is used.
        val state = activeStates.find { it.applies(update) }

        // A matching handler takes priority: the existing state is dropped and a new one appended;
        // with no handler, the matching state or null is returned.
        return handler
            ?.let {
                state?.id?.let { id -> remove(id) }
                State.initial(
                    stateManager = this,
                    client = client,
                    update = update,
                    handler = it
                )
            }
            ?.also(activeStates::add) ?: state
    }

    fun find(stateId: UUID): State {
        // Throws if no state, or more than one, has this id.
        return activeStates.single { it.id == stateId }
    }

    fun findHandler(stateName: String): MessageHandler {
        return handlerProvider.find(stateName)
            ?: throw RuntimeException("Handler for state '$stateName' not found")
    }

    fun update(id: UUID, nextState: State): State {
        // If no state has this id, the list stays unchanged, yet nextState is still returned.
        activeStates.replaceAll { s ->
            if (s.id == id) nextState else s
        }

        return nextState
    }

    fun evict() {
        val finalStates = activeStates.filter { it.final }
        activeStates.removeIf { state -> finalStates.any { it.id == state.id } }
    }

    private fun remove(id: UUID) {
        activeStates.removeIf { it.id == id }
    }
}
