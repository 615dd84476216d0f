/*
 * Holds an inline query's id, its query text and an offset, all as strings.
 */
package be.velsavia.tehanu.clients.telegram.model

data class InlineQuery(
    val id: String,
    val query: String,
    val offset: String
)
