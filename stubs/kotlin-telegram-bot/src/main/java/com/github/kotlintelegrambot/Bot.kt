// Replacement of the Telegram bot library (not on Maven Central): the bot, its builder and the
// Bot API calls the Telegram client makes, as HTTP calls with Jackson, and long polling of updates.
package com.github.kotlintelegrambot

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.kotlintelegrambot.dispatcher.handlers.Handler
import com.github.kotlintelegrambot.entities.File
import com.github.kotlintelegrambot.entities.Message
import com.github.kotlintelegrambot.entities.ParseMode
import com.github.kotlintelegrambot.entities.ReplyMarkup
import com.github.kotlintelegrambot.entities.TelegramFile
import com.github.kotlintelegrambot.entities.Update
import com.github.kotlintelegrambot.entities.inlinequeryresults.InlineQueryResult
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** The Bot API's answer: its [result] when it is ok. */
data class TelegramResponse<T>(val result: T? = null)

/** An HTTP call's outcome, whose [body] is the Bot API's answer. */
class CallResponse<T>(private val body: TelegramResponse<T>?) {
    fun body(): TelegramResponse<T>? = body
}

/** A call gives its response, or the exception that stopped it. */
typealias CallResult<T> = Pair<CallResponse<T>?, Exception?>

class Dispatcher {
    internal val handlers = mutableListOf<Handler>()

    fun addHandler(handler: Handler) {
        handlers.add(handler)
    }
}

fun bot(body: Bot.Builder.() -> Unit): Bot = Bot.Builder().apply(body).build()

fun Bot.Builder.dispatch(body: Dispatcher.() -> Unit) {
    dispatcher.apply(body)
}

class Bot private constructor(private val token: String, apiUrl: String, private val dispatcher: Dispatcher) {
    private val baseUrl = apiUrl.removeSuffix("/") + "/bot$token/"
    private val http = HttpClient.newHttpClient()
    private val mapper = jacksonObjectMapper()
        .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    class Builder {
        var token: String = ""

        /** The Bot API's base URL. */
        var apiUrl: String = "https://api.telegram.org/"
        val dispatcher = Dispatcher()

        fun build() = Bot(token, apiUrl, dispatcher)
    }

    /**
     * Asks for updates in a thread of its own and hands each to the handlers that check it.
     */
    fun startPolling() {
        Thread({
            var offset = 0L
            while (true) {
                val (response, error) = call<List<Update>>("getUpdates", mapOf("offset" to offset, "timeout" to POLL_SECONDS))
                response?.body()?.result?.forEach { update ->
                    offset = update.updateId + 1
                    dispatcher.handlers.filter { it.checkUpdate(update) }.forEach { it.handleUpdate(this, update) }
                }
                if (error != null) Thread.sleep(RETRY_MILLIS)
            }
        }, "telegram-polling").start()
    }

    fun sendMessage(
        chatId: Long,
        text: String,
        parseMode: ParseMode? = null,
        disableWebPagePreview: Boolean? = null,
        disableNotification: Boolean? = null,
        replyToMessageId: Long? = null,
        replyMarkup: ReplyMarkup? = null
    ): CallResult<Message> = call(
        "sendMessage", mapOf(
            "chat_id" to chatId, "text" to text, "parse_mode" to parseMode?.modeName,
            "disable_web_page_preview" to disableWebPagePreview, "disable_notification" to disableNotification,
            "reply_to_message_id" to replyToMessageId, "reply_markup" to replyMarkup
        )
    )

    /**
     * Each file sender passes only an id or URL in a JSON body, while the real library can also
     * upload a local file as multipart form data, which this stub cannot.
     */
    fun sendVoice(
        chatId: Long,
        voice: TelegramFile,
        caption: String? = null,
        duration: Int? = null,
        disableNotification: Boolean? = null,
        replyToMessageId: Long? = null,
        replyMarkup: ReplyMarkup? = null
    ): CallResult<Message> =
        sendFile("sendVoice", "voice", chatId, voice, caption, disableNotification, replyToMessageId, replyMarkup, duration)

    fun sendPhoto(
        chatId: Long, photo: TelegramFile, caption: String? = null, disableNotification: Boolean? = null,
        replyToMessageId: Long? = null, replyMarkup: ReplyMarkup? = null
    ): CallResult<Message> = sendFile("sendPhoto", "photo", chatId, photo, caption, disableNotification, replyToMessageId, replyMarkup)

    fun sendAudio(
        chatId: Long, audio: TelegramFile, caption: String? = null, disableNotification: Boolean? = null,
        replyToMessageId: Long? = null, replyMarkup: ReplyMarkup? = null
    ): CallResult<Message> = sendFile("sendAudio", "audio", chatId, audio, caption, disableNotification, replyToMessageId, replyMarkup)

    fun sendVideo(
        chatId: Long, video: TelegramFile, caption: String? = null, disableNotification: Boolean? = null,
        replyToMessageId: Long? = null, replyMarkup: ReplyMarkup? = null
    ): CallResult<Message> = sendFile("sendVideo", "video", chatId, video, caption, disableNotification, replyToMessageId, replyMarkup)

    fun sendDocument(
        chatId: Long, document: TelegramFile, caption: String? = null, disableNotification: Boolean? = null,
        replyToMessageId: Long? = null, replyMarkup: ReplyMarkup? = null
    ): CallResult<Message> =
        sendFile("sendDocument", "document", chatId, document, caption, disableNotification, replyToMessageId, replyMarkup)

    fun sendAnimation(
        chatId: Long, animation: TelegramFile, caption: String? = null, disableNotification: Boolean? = null,
        replyToMessageId: Long? = null, replyMarkup: ReplyMarkup? = null
    ): CallResult<Message> =
        sendFile("sendAnimation", "animation", chatId, animation, caption, disableNotification, replyToMessageId, replyMarkup)

    fun editMessageText(
        chatId: Long,
        messageId: Long,
        text: String,
        parseMode: ParseMode? = null,
        disableWebPagePreview: Boolean? = null,
        replyMarkup: ReplyMarkup? = null
    ): CallResult<Message> = call(
        "editMessageText", mapOf(
            "chat_id" to chatId, "message_id" to messageId, "text" to text, "parse_mode" to parseMode?.modeName,
            "disable_web_page_preview" to disableWebPagePreview, "reply_markup" to replyMarkup
        )
    )

    fun editMessageReplyMarkup(chatId: Long, messageId: Long, replyMarkup: ReplyMarkup? = null): CallResult<Message> =
        call("editMessageReplyMarkup", mapOf("chat_id" to chatId, "message_id" to messageId, "reply_markup" to replyMarkup))

    fun answerCallbackQuery(callbackQueryId: String, text: String? = null, showAlert: Boolean? = null): CallResult<Boolean> =
        call("answerCallbackQuery", mapOf("callback_query_id" to callbackQueryId, "text" to text, "show_alert" to showAlert))

    fun sendLocation(chatId: Long, latitude: Float, longitude: Float): CallResult<Message> =
        call("sendLocation", mapOf("chat_id" to chatId, "latitude" to latitude, "longitude" to longitude))

    fun answerInlineQuery(
        inlineQueryId: String,
        results: List<InlineQueryResult>,
        nextOffset: String? = null,
        isPersonal: Boolean = false
    ): CallResult<Boolean> = call(
        "answerInlineQuery", mapOf(
            "inline_query_id" to inlineQueryId, "results" to results, "next_offset" to nextOffset, "is_personal" to isPersonal
        )
    )

    fun getFile(fileId: String): CallResult<File> = call("getFile", mapOf("file_id" to fileId))

    /** Sends [file], by its id or URL, as the parameter [kind] of [method]. */
    @Suppress("LongParameterList")
    private fun sendFile(
        method: String, kind: String, chatId: Long, file: TelegramFile, caption: String?, disableNotification: Boolean?,
        replyToMessageId: Long?, replyMarkup: ReplyMarkup?, duration: Int? = null
    ): CallResult<Message> = call(
        method, mapOf(
            "chat_id" to chatId, kind to file.fileIdOrUrl, "caption" to caption, "duration" to duration,
            "disable_notification" to disableNotification, "reply_to_message_id" to replyToMessageId, "reply_markup" to replyMarkup
        )
    )

    private inline fun <reified T> call(method: String, params: Map<String, Any?>): CallResult<T> =
        call(method, params, mapper.typeFactory.constructType(object : com.fasterxml.jackson.core.type.TypeReference<T>() {}))

    private fun <T> call(method: String, params: Map<String, Any?>, resultType: JavaType): CallResult<T> = try {
        val request = HttpRequest.newBuilder(URI(baseUrl + method))
            .timeout(Duration.ofSeconds(POLL_SECONDS + 10L))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofByteArray(mapper.writeValueAsBytes(params.filterValues { it != null })))
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofByteArray())
        // The answer is read only for its result, so an answer with ok false gives a response with
        // a null result and no error, while the real library's response also carries ok and the
        // error description.
        val type = mapper.typeFactory.constructParametricType(TelegramResponse::class.java, resultType)
        CallResponse<T>(mapper.readValue(response.body(), type)) to null
    } catch (cause: Exception) {
        null to cause
    }

    companion object {
        private const val POLL_SECONDS = 10
        private const val RETRY_MILLIS = 1000L
    }
}
