// Replacement of the Telegram bot library (not on Maven Central): results of an inline query.
package com.github.kotlintelegrambot.entities.inlinequeryresults

abstract class InlineQueryResult(val type: String) {
    abstract val id: String

    /** A text result; choosing it sends [inputMessageContent]. */
    data class Article(
        override val id: String,
        val title: String,
        val inputMessageContent: InputTextMessageContent
    ) : InlineQueryResult("article")
}

data class InputTextMessageContent(val messageText: String)
