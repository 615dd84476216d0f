package be.velsavia.tehanu.clients.telegram.model

import be.velsavia.tehanu.messages.model.MessageOptions

import me.ivmg.telegram.entities.ParseMode
import me.ivmg.telegram.entities.ReplyMarkup

/**
 * Adds extra options to the message options available only for the Telegram client.
 */
data class Options(
    val parseMode: ParseMode? = null,
    val replyMarkup: ReplyMarkup? = null,
    override val displayLinkPreview: Boolean = false
) : MessageOptions(displayLinkPreview)
