/*
 * Bundles a next-offset string, a list of the bot library's inline query results and a personal
 * flag; the companion's new builds one and sets personal to false unless told otherwise.
 */
package be.velsavia.tehanu.clients.telegram.model

data class InlineQueryResponse(
    val nextOffset: String,
    val results: List<com.github.kotlintelegrambot.entities.inlinequeryresults.InlineQueryResult>,
    val personal: Boolean
) {
    companion object {
        /**
         * Callers may leave out personal and get false; nextOffset and results pass into the
         * fields unchanged.
         */
        fun new(
            nextOffset: String,
            results: List<com.github.kotlintelegrambot.entities.inlinequeryresults.InlineQueryResult>,
            personal: Boolean = false
        ): InlineQueryResponse = InlineQueryResponse(
            nextOffset = nextOffset,
            results = results,
            personal = personal
        )
    }
}
