// Replacement of the Telegram bot library (not on Maven Central): an update handler.
package com.github.kotlintelegrambot.dispatcher.handlers

import com.github.kotlintelegrambot.Bot
import com.github.kotlintelegrambot.entities.Update

abstract class Handler(val handleUpdate: (Bot, Update) -> Unit) {
    abstract val groupIdentifier: String

    abstract fun checkUpdate(update: Update): Boolean
}
