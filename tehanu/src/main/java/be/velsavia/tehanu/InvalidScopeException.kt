package be.velsavia.tehanu

/**
 * Thrown when a handler runs outside the scope it was made for. The message is sent back to the
 * chat as it is.
 */
class InvalidScopeException(override val message: String) : RuntimeException(message)
