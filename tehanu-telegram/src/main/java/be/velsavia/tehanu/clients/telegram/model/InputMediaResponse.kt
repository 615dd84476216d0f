/*
 * Wraps the bot library's InputMedia as a Response, with a type string chosen by the caller.
 */
package be.velsavia.tehanu.clients.telegram.model

import be.velsavia.tehanu.messages.model.Response

import com.github.kotlintelegrambot.entities.inputmedia.InputMedia

data class InputMediaResponse(
    override val data: InputMedia,
    override val type: String
) : Response<InputMedia>
