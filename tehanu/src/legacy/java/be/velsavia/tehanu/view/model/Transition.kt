/*
 * Asks a State to advance to a named state and handler, then marks itself no longer pending.
 */
package be.velsavia.tehanu.view.model

import be.velsavia.tehanu.messages.State

class Transition(private val state: State,
                 private val nextState: String,
                 private val handler: String,
                 internal var pending: Boolean = true) {

  fun next(done: () -> Unit) {
    state.next("$nextState::$handler") {
      // Cleared before done() runs, so the callback already sees this transition as finished.
      pending = false
      done()
    }
  }
}
