/*
 * Resolves a list of preconditions one after another and reports an overall result through a
 * callback. Each step starts only after the previous one calls back, so a resolver that returns a
 * Transition pauses the chain until the dispatcher's transitionTo callback fires.
 */
package be.velsavia.tehanu.view

import be.velsavia.tehanu.clients.UpdateDispatcher
import be.velsavia.tehanu.view.PreconditionEvaluationResult.FULFILLED
import be.velsavia.tehanu.view.PreconditionEvaluationResult.UNFULFILLED
import org.slf4j.LoggerFactory

class PreconditionResolver(
    private val dispatcher: UpdateDispatcher
) {

    private val logger = LoggerFactory.getLogger(PreconditionResolver::class.java)

    /**
     * Process unfulfilled preconditions.
     */
    fun fulfill(
        preconditions: List<Precondition>,
        done: (PreconditionEvaluationResult) -> Unit
    ) {
        logger.debug("resolving unsatisfied preconditions")
        val unsatisfied = preconditions.iterator()
        process(unsatisfied) {
            // Checked after every precondition has been visited; a single one still unsatisfied
            // makes the result UNFULFILLED.
            if (preconditions.all { it.satisfied() })
                done(FULFILLED)
            else
                done(UNFULFILLED)
        }
    }

    /**
     * Manage the iteration and recursive resolution of the enumeration of unfulfilled preconditions.
     */
    private fun process(preconditions: Iterator<Precondition>, done: () -> Unit)  {
        if (!preconditions.hasNext()) {
            logger.debug("all preconditions have been resolved")
            done()
        } else {
            // The recursion runs inside the callback, so the next precondition is only resolved
            // after this one has finished.
            resolve(preconditions.next()) {
                process(preconditions, done)
            }
        }
    }

    fun resolve(precondition: Precondition, done: () -> Unit) {
        if (precondition.evaluate() == FULFILLED) {
            done()
        } else {
            val result = precondition.resolver()
            // Only a Transition result is dispatched; any other return value, such as Unit from a
            // builder's default resolver, is ignored.
            if (result is Transition) {
                dispatcher.transitionTo(result) {
                    precondition.evaluate()
                    done()
                }
            } else {
                // a resolution shouldn't always lead to a fulfilment, we therefore force the reevaluation
                precondition.evaluate()
                done()
            }
        }
    }

}
