// Replacement of the Telegram bot library (not on Maven Central): a media to send, its file and
// caption, of each kind the Telegram client sends.
package com.github.kotlintelegrambot.entities.inputmedia

import com.github.kotlintelegrambot.entities.TelegramFile

abstract class InputMedia(val type: String, val media: TelegramFile, val caption: String?)

class InputMediaPhoto(media: TelegramFile, caption: String? = null) : InputMedia("photo", media, caption)

class InputMediaAudio(media: TelegramFile, caption: String? = null) : InputMedia("audio", media, caption)

class InputMediaVideo(media: TelegramFile, caption: String? = null) : InputMedia("video", media, caption)

class InputMediaDocument(media: TelegramFile, caption: String? = null) : InputMedia("document", media, caption)

class InputMediaAnimation(media: TelegramFile, caption: String? = null) : InputMedia("animation", media, caption)
