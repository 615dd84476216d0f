/*
 * Delivers an inline query as an Update that has an update id and user, with chat and action
 * allowed to be null.
 */
package be.velsavia.tehanu.clients.telegram.model

import be.velsavia.tehanu.clients.Update
import be.velsavia.tehanu.clients.model.Action
import be.velsavia.tehanu.clients.model.Chat
import be.velsavia.tehanu.clients.model.User

data class InlineQueryUpdate(
    override val updateId: Long,
    override val user: User,
    override val chat: Chat?,
    override val action: Action?,
    val inlineQuery: InlineQuery
) : Update {
    companion object {
        /**
         * Builds an update from only the id, user and query; chat and action are always null here,
         * so code reading them must handle null.
         */
        fun new(
            updateId: Long,
            user: User,
            inlineQuery: InlineQuery
        ) = InlineQueryUpdate(
            updateId = updateId,
            user = user,
            chat = null,
            action = null,
            inlineQuery = inlineQuery
        )
    }
}
