package be.velsavia.tehanu.clients.slack.model

import be.velsavia.tehanu.messages.model.ChatEvent

/**
 * ¿Is this a member joined channel event?
 */
fun ChatEvent.memberJoined(): Boolean =
    name == EventNames.memberJoined

/**
 * ¿Is this a member left channel event?
 */
fun ChatEvent.memberLeft(): Boolean =
    name == EventNames.memberLeft

/**
 * ¿Is this a topic changed event?
 */
fun ChatEvent.topicChanged(): Boolean =
    name == EventNames.topicChanged

/**
 * ¿Is this a channel renamed event?
 */
fun ChatEvent.channelRenamed(): Boolean =
    name == EventNames.channelRenamed

/**
 * ¿Is this a channel creation event?
 */
fun ChatEvent.channelCreated(): Boolean =
        name == EventNames.channelCreated

/**
 * ¿Is this a channel deleted event?
 */
fun ChatEvent.channelDeleted(): Boolean =
        name == EventNames.channelDeleted
