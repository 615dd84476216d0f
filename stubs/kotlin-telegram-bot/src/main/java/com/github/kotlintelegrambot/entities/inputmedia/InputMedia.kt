// Replacement of the Telegram bot library (not on Maven Central): a media of an album.
package com.github.kotlintelegrambot.entities.inputmedia

abstract class InputMedia(val type: String, val media: String)
