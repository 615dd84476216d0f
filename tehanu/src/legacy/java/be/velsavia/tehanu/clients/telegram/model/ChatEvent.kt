/*
 * Describes a Telegram chat event as both the shared chat-event flags and Telegram's own flags,
 * with a factory that derives the shared ones from the Telegram ones. hasAny looks only at the
 * Telegram flags, so an object built through the factory reports an event exactly when one of
 * those flags is set.
 */
package be.velsavia.tehanu.clients.telegram.model

/**
 * Extends the common chat event to add extra events available only for the Telegram client.
 */
data class ChatEvent(
    override val memberJoined: Boolean,
    override val memberLeft: Boolean,
    override val topicChanged: Boolean,
    override val nameChanged: Boolean,
    override val chatCreated: Boolean,
    override val chatDeleted: Boolean,
    val deleteChatPhoto: Boolean,
    val groupChatCreated: Boolean,
    val channelChatCreated: Boolean,
    val changeChatTitle: Boolean,
    val changeChatPhoto: Boolean,
    val addChatMember: Boolean,
    val leftChatMember: Boolean
) : be.velsavia.tehanu.messages.model.ChatEvent {

    /**
     * Construct through new rather than the constructor so the shared flags stay consistent with
     * the Telegram flags.
     */
    companion object {
        /**
         * Maps join, leave and title changes onto memberJoined, memberLeft and topicChanged; for
         * example, groupChatCreated = true yields chatCreated = true. nameChanged and chatDeleted
         * are always false, and the photo flags have no shared counterpart.
         */
        fun new(
            deleteChatPhoto: Boolean = false,
            groupChatCreated: Boolean = false,
            channelChatCreated: Boolean = false,
            changeChatTitle: Boolean = false,
            changeChatPhoto: Boolean = false,
            addChatMember: Boolean = false,
            leftChatMember: Boolean = false
        ) = ChatEvent(
            memberJoined = addChatMember,
            memberLeft = leftChatMember,
            topicChanged = changeChatTitle,
            nameChanged = false,
            deleteChatPhoto = deleteChatPhoto,
            groupChatCreated = groupChatCreated,
            channelChatCreated = channelChatCreated,
            changeChatTitle = changeChatTitle,
            changeChatPhoto = changeChatPhoto,
            addChatMember = addChatMember,
            leftChatMember = leftChatMember,
            chatCreated = channelChatCreated || groupChatCreated,
            chatDeleted = false
        )
    }

    /**
     * Determines if there is a chat common event being notified by this object.
     */
    fun hasAny(): Boolean = deleteChatPhoto || groupChatCreated || channelChatCreated || changeChatTitle ||
            changeChatPhoto || addChatMember || leftChatMember
}
