/*
 * Builds Slack messages for a form field by turning the field's first Keyboard control into rows
 * of button action blocks. renderField sends a new message and redrawField edits an existing one
 * in the current chat, and both get their blocks from toBlocks. Each button's action id is its id
 * as a string, and each row gets a random block id.
 */
package be.velsavia.tehanu.clients.slack

import be.velsavia.tehanu.clients.Client
import be.velsavia.tehanu.clients.State
import be.velsavia.tehanu.messages.model.Message
import be.velsavia.tehanu.messages.model.TextResponse
import be.velsavia.tehanu.view.UserInput
import be.velsavia.tehanu.view.ui.Field
import be.velsavia.tehanu.view.ui.FieldGroup
import be.velsavia.tehanu.view.ui.Keyboard

import com.slack.api.model.block.ActionsBlock
import com.slack.api.model.block.LayoutBlock
import com.slack.api.model.block.SectionBlock
import com.slack.api.model.block.composition.PlainTextObject
import com.slack.api.model.block.element.ButtonElement

import java.util.UUID

import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class ActionsInput(client: Client, state: State) : UserInput(client, state) {

    private val logger: Logger = LoggerFactory.getLogger(ActionsInput::class.java)

    /**
     * Sends the help message with blocks when there is a keyboard, or plain otherwise, and returns
     * the first message the client sends back.
     */
    override fun renderField(group: FieldGroup, field: Field): Message {
        this.logger.info("rendering user input field: ${field.helpMessage}")
        val blocks: List<LayoutBlock>? = this.toBlocks(field)
        return blocks?.let {
            this.client.sendMessage(
                field.helpMessage.blocks(it)
            ).first()
        } ?: this.client.sendMessage(field.helpMessage).first()
    }

    /**
     * Needs state.chat to be set, since a null chat throws at the not-null assertion; without a
     * keyboard nothing is edited.
     */
    override fun redrawField(messageId: Long, field: Field) {
        this.logger.info("redrawing user input field: ${field.helpMessage}")
        val blocks: List<LayoutBlock>? = this.toBlocks(field)
        if (blocks != null) {
            this.client.editMessage(
                channelId = this.state.chat?.id!!,
                messageId = messageId,
                message = field.helpMessage.blocks(
                    blocks
                )
            )
        }
    }

    /**
     * Returns null when the field has no Keyboard control; a keyboard with no buttons gives an
     * empty list, or only the section block for text responses.
     */
    private fun toBlocks(field: Field): List<LayoutBlock>? {
        val keyboard = field.findControlsByType(Keyboard::class).firstOrNull()
        val lineLength = keyboard?.lineLength ?: DEFAULT_LINE_LENGTH

        // Rows come from chunked, so 10 buttons with a line length of 4 give rows of 4, 4 and 2; a
        // line length of zero or less makes chunked throw.
        return keyboard?.buttons()?.map { button ->
            ButtonElement.builder().actionId(button.id.toString()).text(
                PlainTextObject(button.title(), false)
            ).build()
        }?.let { actions ->
            // Organize the buttons in single or multiple rows, based on the keyboard line length value.
            val actionsBlocks = actions.chunked(lineLength).map { actionsRow ->
                ActionsBlock.builder()
                    .blockId(UUID.randomUUID().toString())
                    .elements(actionsRow)
                    .build()
            }
            // If the field message is text only, then attach it to the final rendered messaging using a section block.
            if (field.helpMessage.response is TextResponse) {
                // The section block comes first, so the text shows above the button rows.
                listOf(
                    SectionBlock.builder().text(
                        PlainTextObject(
                            field.helpMessage.response.data as String,
                            false
                        )
                    ).build()
                ) + actionsBlocks
            } else {
                actionsBlocks
            }
        }
    }

    companion object {
        const val DEFAULT_LINE_LENGTH = 4
    }
}
