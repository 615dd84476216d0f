/*
 * A voice response that carries a TelegramFile with an optional duration and caption, typed by a
 * shared "voice" constant.
 */
package be.velsavia.tehanu.clients.telegram.model

import be.velsavia.tehanu.messages.model.Response
import com.github.kotlintelegrambot.entities.TelegramFile

data class VoiceResponse(
    override val data: TelegramFile,
    val duration: Int?,
    val caption: String?
) : Response<TelegramFile> {

    override val type = TYPE

    companion object {
        const val TYPE = "voice"
    }
}
