/*
 * Holds the event name strings that ChatEvent predicates such as memberJoined compare against an
 * event's name by exact equality.
 */
package be.velsavia.tehanu.clients.slack.model

/**
 * Common Slack event names.
 */
object EventNames {
    /**
     * Matching is case-sensitive, so event names must use exactly this spelling.
     */
    const val memberJoined: String = "memberJoined"
    const val memberLeft: String = "memberLeft"
    const val topicChanged: String = "topicChanged"
    const val channelRenamed: String = "channelRenamed"
    const val channelCreated: String = "channelCreated"
    const val channelDeleted: String = "channelDeleted"
}
