package be.velsavia.tehanu.messages.model

/**
 * A chat event; each client names its events in its own EventNames.
 */
data class ChatEvent(val name: String)
