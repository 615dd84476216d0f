package be.velsavia.tehanu

/**
 * Thrown when a user lacks the permissions or roles a handler requires. The message is sent back
 * to the chat as it is.
 */
class AccessDeniedException(override val message: String) : RuntimeException(message)
