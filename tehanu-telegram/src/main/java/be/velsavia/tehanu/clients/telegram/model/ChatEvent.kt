package be.velsavia.tehanu.clients.telegram.model

import be.velsavia.tehanu.messages.model.ChatEvent

/** Checks if the event is about a deleted group photo. */
fun ChatEvent.deleteChatPhoto(): Boolean = name == EventNames.deleteChatPhoto

/** Checks if the event is about the creation of a group chat. */
fun ChatEvent.groupChatCreated(): Boolean = name == EventNames.groupChatCreated

/** Checks if the event is about the creation of a channel. */
fun ChatEvent.channelChatCreated(): Boolean = name == EventNames.channelChatCreated

/** Checks if the event is about a chat title change. */
fun ChatEvent.newChatTitle(): Boolean = name == EventNames.newChatTitle

/** Checks if the event is about the change of a group photo. */
fun ChatEvent.newChatPhoto(): Boolean = name == EventNames.newChatPhoto

/** Checks if the event is about a new chat member. */
fun ChatEvent.newChatMembers(): Boolean = name == EventNames.newChatMembers

/** Checks if the event is about a member that left a group. */
fun ChatEvent.leftChatMember(): Boolean = name == EventNames.leftChatMember
