package be.velsavia.tehanu.clients.telegram.model

/**
 * Values for the names of chat events.
 *
 * @see ChatEvent
 */
object EventNames {
    /**
     * The ChatEvent checks compare event names with these strings, so changing a value changes
     * which events match.
     */
    const val deleteChatPhoto = "deleteChatPhoto"
    const val groupChatCreated = "groupChatCreated"
    const val channelChatCreated = "channelChatCreated"
    const val newChatTitle = "newChatTitle"
    const val newChatPhoto = "newChatPhoto"
    const val newChatMembers = "newChatMembers"
    const val leftChatMember = "leftChatMember"
}
