/*
 * Models one step of a per-chat, per-user conversation, and all steps of one conversation share
 * one id. A handler moves the conversation on by calling next, which swaps a new State into the
 * StateManager under that same id. After a handler runs or input is selected, resolveNextState
 * reloads the State by id to see what the handler left there. A changed name runs the new handler
 * at once; a state still waiting for input stays put; a pushed state pops back to its previous
 * state and runs its continue callback; and a finished final state is evicted.
 */
package be.velsavia.tehanu.messages

import be.velsavia.tehanu.messages.model.Chat
import be.velsavia.tehanu.messages.model.ChatUpdate
import be.velsavia.tehanu.messages.model.InlineQuery
import be.velsavia.tehanu.messages.model.InlineQueryResponse
import be.velsavia.tehanu.messages.model.Message
import be.velsavia.tehanu.messages.model.MessageOptions
import be.velsavia.tehanu.messages.model.ParamValue
import be.velsavia.tehanu.messages.model.TextMessage
import be.velsavia.tehanu.messages.model.Update
import be.velsavia.tehanu.messages.model.User
import be.velsavia.tehanu.view.UserInput
import org.slf4j.LoggerFactory
import java.util.UUID

/**
 * final is true only for states built by initial; states pushed by next are non-final and pop back
 * to their previous state when they complete.
 */
class State internal constructor(
    private val stateManager: StateManager,
    val id: UUID,
    val name: String,
    val client: Client,
    val chat: Chat?,
    val user: User?,
    val handler: MessageHandler,
    val previous: State?,
    val continueCallback: () -> Unit,
    val final: Boolean
) {
    internal var inlineQueryResponse: InlineQueryResponse? = null
    /**
     * The client creates this for the state during construction; its pending flag decides whether
     * the state keeps waiting, and it also matches action updates in applies.
     */
    internal var input: UserInput

    init {
        this.input = this.client.createInput(this)
    }

    /**
     * The id is kept, so the new state replaces this one in the manager's list instead of being
     * added to it; this throws if no handler has the given name.
     */
    fun next(nextState: String, continueCallback: () -> Unit): State {
        val nextHandler = this.stateManager.findHandler(nextState)
        return this.stateManager.update(
            id =  this.id,
            nextState = State(
                stateManager = this.stateManager,
                id = this.id,
                name = nextHandler.name,
                client = client,
                chat = this.chat,
                user = this.user,
                handler = nextHandler,
                previous = this,
                continueCallback = continueCallback,
                final = false
            )
        )
    }

    fun initial(): Boolean = this.previous == null

    fun waitingInput(): Boolean {
        return this.input.pending()
    }

    fun sendMessage(text: String, options: MessageOptions? = null): Message {
        return this.client.sendMessage(requireNotNull(this.chat).id, text, options)
    }

    fun editMessage(messageId: Long, options: MessageOptions? = null): Message {
        return this.client.editMessage(requireNotNull(this.chat).id, messageId, options = options)
    }

    /**
     * An update that carries an action is matched only by the input; without an action, the update
     * must come from the same chat and user while input is pending, and non-chat updates never
     * apply.
     */
    fun applies(update: Update): Boolean {
        return if(update is ChatUpdate){
            update.action?.let { action ->
                this.input.applies(action)
            } ?: (update.chat == this.chat && update.user == this.user && this.waitingInput())
        }else{
            false
        }
    }

    /**
     * The update must carry a message and a user, and the state must have a chat; the input
     * records the selection before the next state is resolved.
     */
    fun reportInput(update: ChatUpdate): State {
        val message = requireNotNull(update.message)
        val context = MessageContext.new(
            state = this,
            chat = requireNotNull(this.chat),
            user = this.user,
            messages = this.handler.messageSource,
            params = parseParams(message)
        )

        this.input.select(context, message, requireNotNull(update.user), update.action)
        return resolveNextState(this, message)
    }

    fun exec(message: Message):State {
        return exec(this, message)
    }

    /**
     * Inline queries skip state resolution: the handler's response is stored on this state, which
     * is returned unchanged.
     */
    fun exec(inlineQuery: InlineQuery):State {
        logger.info("Executing handler ${this.handler.name} for inline query $inlineQuery")
        this.inlineQueryResponse = this.handler.exec(inlineQuery)
        return this
    }

    private fun exec(state: State, message: Message): State {
        val context = MessageContext.new(
            state = state,
            chat = requireNotNull(state.chat),
            user = state.user,
            messages = state.handler.messageSource,
            params = state.parseParams(message)
        )

        state.handler.apply {
            logger.info("Executing handler $name on chat ${context.chat} by user ${context.user}")
            exec(context, message)
        }

        return resolveNextState(state, message)
    }

    // Runs the new handler on a transition, keeps waiting for input, goes back
    // to the previous state, or evicts final states when done.
    private fun resolveNextState(state: State, message: Message): State {
        // The state is reloaded by id because the handler may have called next, which replaces it
        // in the manager.
        val nextState = this.stateManager.find(state.id)
        // Only a change of name counts as a transition, so a call to next for a handler of the
        // same name is treated as staying.
        val isTransition = nextState.name != state.name
        return if(isTransition) {
            // This recurses: the new state's handler runs on the same message, and its own outcome
            // is then resolved in turn.
            exec(nextState, message)
        } else {
            when {
                nextState.waitingInput() -> nextState

                !nextState.final -> {
                    // A state pushed by next has completed, so back runs its continue callback and
                    // the previous state takes its place under the same id.
                    this.stateManager.update(id = id, nextState = nextState.back())
                }

                else -> {
                    // This removes every final state in the manager, not only this one.
                    this.stateManager.evict()
                    nextState
                }
            }
        }
    }

    private fun back(): State {
        // The callback runs before the previous state is returned; an initial state has no
        // previous state and returns itself.
        this.continueCallback()
        return this.previous ?: this
    }

    /**
     * Only text messages carry params; any other message type yields an empty list.
     */
    private fun parseParams(message: Message): List<ParamValue> {
        return if (message is TextMessage) {
            parseParams(message.text)
        } else {
            emptyList()
        }
    }

    /**
     * Params are parsed against the handler's declared params and default language, and values not
     * marked valid are dropped.
     */
    internal fun parseParams(text: String): List<ParamValue> {
        return ParamsParser(this.handler.params, this.handler.defaultLanguage)
            .parse(text)
            .filter { it.valid }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(State::class.java)

        /**
         * Starts a new conversation with a random id, no previous state and a continue callback
         * that does nothing; it is final, so it is evicted once done, and chat is set only for
         * chat updates.
         */
        fun initial(
            stateManager: StateManager,
            client: Client,
            update: Update,
            handler: MessageHandler): State {
            val id = UUID.randomUUID()
            val chat = when (update) {
                is ChatUpdate -> update.chat
                else -> null
            }

            val user = update.user

            return State(
                stateManager = stateManager,
                id = id,
                name = handler.name,
                client = client,
                chat = chat,
                user = user,
                handler = handler,
                previous = null,
                continueCallback = { },
                final = true
            )
        }
    }
}
