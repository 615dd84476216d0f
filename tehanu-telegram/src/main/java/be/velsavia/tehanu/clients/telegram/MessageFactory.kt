/*
 * Converts a Telegram message into the app's message model. createMessage picks one of three
 * shapes in a fixed priority: a chat-service event first, then a location, then text. Only the
 * text shape reads entities and attached files, gathering them through files and classifying them
 * through entityType. The fileUrl callback runs once for each file left after duplicates by id are
 * dropped.
 */
package be.velsavia.tehanu.clients.telegram

import be.velsavia.tehanu.clients.telegram.model.EventNames
import be.velsavia.tehanu.media.model.MediaFile
import be.velsavia.tehanu.messages.model.ChatEvent
import be.velsavia.tehanu.messages.model.ChatMessage
import be.velsavia.tehanu.messages.model.EntityType
import be.velsavia.tehanu.messages.model.Location
import be.velsavia.tehanu.messages.model.LocationMessage
import be.velsavia.tehanu.messages.model.Message
import be.velsavia.tehanu.messages.model.MessageEntity
import be.velsavia.tehanu.messages.model.TextMessage
import com.github.kotlintelegrambot.entities.Media
import com.github.kotlintelegrambot.entities.Message as TelegramMessage
import org.joda.time.DateTime

/**
 * Turns a Telegram message into a [Message]: a chat event, a location or a text with its entities
 * and files, whose content is read at [fileUrl] of their file id.
 */
class MessageFactory {
    fun createMessage(message: TelegramMessage, fileUrl: (String) -> String): Message {
        // Telegram gives the date in seconds and DateTime expects milliseconds, so a date of 1
        // becomes 1000 ms.
        val date = DateTime(message.date * 1000)
        // The first matching branch wins. A message that has both new members and a new title is
        // reported as newChatMembers.
        val event = when {
            !message.newChatMembers.isNullOrEmpty() -> EventNames.newChatMembers
            message.leftChatMember != null -> EventNames.leftChatMember
            message.newChatTitle != null -> EventNames.newChatTitle
            !message.newChatPhoto.isNullOrEmpty() -> EventNames.newChatPhoto
            message.deleteChatPhoto == true -> EventNames.deleteChatPhoto
            message.groupChatCreated == true -> EventNames.groupChatCreated
            message.channelChatCreated == true -> EventNames.channelChatCreated
            else -> null
        }
        val location = message.location
        return when {
            // An event takes precedence over a location. The bot flag is false when there is no
            // sender.
            event != null -> ChatMessage(message.messageId, date, message.from?.isBot == true, false, ChatEvent(event), message)
            location != null -> LocationMessage(message.messageId, date, Location(location.latitude, location.longitude))
            else -> {
                // Entity offsets index into this string. An offset plus length beyond its end
                // makes substring throw.
                val text = message.text ?: message.caption ?: ""
                val entities = message.entities.orEmpty().map {
                    MessageEntity(entityType(it.type), text.substring(it.offset, it.offset + it.length), it)
                }
                TextMessage(
                    id = message.messageId,
                    date = date,
                    isCommand = entities.firstOrNull()?.let { it.type == EntityType.COMMAND && text.startsWith(it.value) } == true,
                    mentionsBot = false,
                    text = text,
                    entities = entities,
                    files = files(message).map { MediaFile(it.fileId, it.fileName, it.mimeType, fileUrl(it.fileId)) }
                )
            }
        }
    }

    /** The message's files; of a photo, its largest size. An animation comes as a document too. */
    private fun files(message: TelegramMessage): List<Media> = listOfNotNull(
        message.document, message.photo?.maxByOrNull { it.width * it.height }?.let { Media(it.fileId) },
        message.audio, message.voice, message.video, message.animation
    ).distinctBy { it.fileId }

    /**
     * Maps Telegram entity type names; any name not listed becomes UNKNOWN.
     */
    private fun entityType(type: String): EntityType = when (type) {
        "mention", "text_mention" -> EntityType.MENTION
        "hashtag" -> EntityType.HASHTAG
        "bot_command" -> EntityType.COMMAND
        "url", "text_link" -> EntityType.URL
        "bold", "italic", "underline", "strikethrough", "code", "pre" -> EntityType.RICH_TEXT
        else -> EntityType.UNKNOWN
    }
}
