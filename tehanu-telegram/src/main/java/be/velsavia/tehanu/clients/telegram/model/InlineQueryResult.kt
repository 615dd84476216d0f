/*
 * Wraps an InlineQueryResponse with an id as a Response whose type is always inlineQuery.
 */
package be.velsavia.tehanu.clients.telegram.model

import be.velsavia.tehanu.messages.model.Response

data class InlineQueryResult(
    val id: String,
    override val data: InlineQueryResponse
) : Response<InlineQueryResponse> {
    /**
     * Every instance takes this value from TYPE, so callers can match on it.
     */
    override val type: String = TYPE

    companion object {
        const val TYPE = "inlineQuery"
    }
}
