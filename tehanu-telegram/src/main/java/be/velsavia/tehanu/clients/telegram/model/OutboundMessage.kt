/*
 * Pairs a bot response with the Telegram send options that go with it. from fills these options
 * from a MessageBuilder's named options. The is-flags test the response's type string, and
 * response() then casts the payload to the type the caller names.
 */
package be.velsavia.tehanu.clients.telegram.model

import be.velsavia.tehanu.messages.MessageBuilder
import be.velsavia.tehanu.messages.model.Response
import com.github.kotlintelegrambot.entities.ParseMode
import com.github.kotlintelegrambot.entities.ReplyMarkup

data class OutboundMessage(
    val response: Response<*>,
    val parseMode: ParseMode?,
    val disableNotification: Boolean,
    val disableLinkPreview: Boolean,
    val replyMarkup: ReplyMarkup?,
    val replyToMessageId: Long?
) {

    /**
     * Each flag compares the type against a different literal, so at most one is true, and an
     * unrecognised type leaves all of them false.
     */
    val isText = response.type == "text"

    val isAudio = response.type == "audio"

    val isPhoto = response.type == "photo"

    val isVideo = response.type == "video"

    val isDocument = response.type == "document"

    /**
     * This flag reuses VoiceResponse's constant, so it matches whatever type that class reports.
     */
    val isVoice = response.type == VoiceResponse.TYPE

    val isAnimation = response.type == "animation"

    val isContact = response.type == "contact"

    val isAlbum = response.type == "album"

    val isLocation = response.type == "location"

    /**
     * The cast goes to whatever T the caller names, so pair it with the matching flag, e.g.
     * isVoice before response<VoiceResponse>().
     */
    fun <T> response(): T = response as T

    /**
     * from looks options up by key: a missing disableNotification or disableLinkPreview becomes
     * false, a missing parseMode or replyMarkup stays null, and replyToMessageId is null when
     * replyTo is absent.
     */
    companion object {

        @Suppress("LongParameterList")
        fun new(
            response: Response<*>,
            disableNotification: Boolean,
            disableLinkPreview: Boolean,
            parseMode: ParseMode? = null,
            replyMarkup: ReplyMarkup? = null,
            replyToMessageId: Long? = null
        ): OutboundMessage = OutboundMessage(
            response = response,
            parseMode = parseMode,
            disableNotification = disableNotification,
            disableLinkPreview = disableLinkPreview,
            replyMarkup = replyMarkup,
            replyToMessageId = replyToMessageId,
        )

        /** What a [MessageBuilder] sends, with the Telegram options it holds. */
        fun from(message: MessageBuilder): OutboundMessage = new(
            response = message.getResponse(),
            disableNotification = message.option("disableNotification") as Boolean? ?: false,
            disableLinkPreview = message.option("disableLinkPreview") as Boolean? ?: false,
            parseMode = message.option("parseMode") as ParseMode?,
            replyMarkup = message.option("replyMarkup") as ReplyMarkup?,
            replyToMessageId = message.replyTo?.id
        )

    }
}
