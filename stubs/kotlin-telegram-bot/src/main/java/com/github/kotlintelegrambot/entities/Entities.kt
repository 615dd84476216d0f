// Replacement of the Telegram bot library (not on Maven Central): the Bot API objects the Telegram
// client reads, as Jackson reads them from the API's snake_case JSON.
package com.github.kotlintelegrambot.entities

data class Update(
    val updateId: Long,
    val message: Message? = null,
    val editedMessage: Message? = null,
    val callbackQuery: CallbackQuery? = null,
    val inlineQuery: InlineQuery? = null
)

data class Message(
    val messageId: Long,
    val from: User? = null,
    val date: Long,
    val chat: Chat,
    val text: String? = null,
    val entities: List<MessageEntity>? = null,
    val location: Location? = null,
    val caption: String? = null,
    val document: Media? = null,
    val photo: List<PhotoSize>? = null,
    val audio: Media? = null,
    val voice: Media? = null,
    val video: Media? = null,
    val animation: Media? = null,
    val newChatMembers: List<User>? = null,
    val leftChatMember: User? = null,
    val newChatTitle: String? = null,
    val newChatPhoto: List<Any>? = null,
    val deleteChatPhoto: Boolean? = null,
    val groupChatCreated: Boolean? = null,
    val channelChatCreated: Boolean? = null
)

data class Chat(
    val id: Long,
    val type: String,
    val title: String? = null,
    val description: String? = null
)

data class User(
    val id: Long,
    val isBot: Boolean = false,
    val firstName: String,
    val lastName: String? = null,
    val username: String? = null
)

data class MessageEntity(
    val type: String,
    val offset: Int,
    val length: Int
)

data class Location(
    val latitude: Float,
    val longitude: Float
)

/** A document, audio, voice, video or animation in a message. */
data class Media(val fileId: String, val fileName: String? = null, val mimeType: String? = null)

data class PhotoSize(val fileId: String, val width: Int, val height: Int)

/** A file ready to download: its path under the Bot API's file URL. */
data class File(val fileId: String, val filePath: String? = null)

data class CallbackQuery(
    val id: String,
    val from: User,
    val message: Message? = null,
    val data: String
)

data class InlineQuery(
    val id: String,
    val from: User,
    val query: String,
    val offset: String
)

enum class ParseMode(val modeName: String) {
    MARKDOWN("Markdown"),
    HTML("HTML")
}

interface ReplyMarkup

data class InlineKeyboardMarkup(val inlineKeyboard: List<List<InlineKeyboardButton>>) : ReplyMarkup

data class InlineKeyboardButton(val text: String, val callbackData: String? = null)

/**
 * A file to send: its id on Telegram's servers or a URL.
 */
data class TelegramFile(val fileIdOrUrl: String)
