/*
 * Shows a Field to the user as a Slack message made of the help text plus rows of buttons, sending
 * and editing through the shared State. renderField sends a new message and returns it, while
 * redrawField edits an existing one by its id. Both get their blocks from toBlocks, which gives
 * null when the field has no keyboard buttons.
 */
package be.velsavia.tehanu.clients.slack

import be.velsavia.tehanu.clients.slack.model.Options
import be.velsavia.tehanu.messages.State
import be.velsavia.tehanu.messages.model.Message
import be.velsavia.tehanu.view.UserInput
import be.velsavia.tehanu.view.model.Field
import be.velsavia.tehanu.view.model.FieldGroup

import com.github.seratch.jslack.api.model.block.ActionsBlock
import com.github.seratch.jslack.api.model.block.LayoutBlock
import com.github.seratch.jslack.api.model.block.SectionBlock
import com.github.seratch.jslack.api.model.block.composition.PlainTextObject
import com.github.seratch.jslack.api.model.block.element.ButtonElement

import java.util.UUID

import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class ActionsInput(
  private val state: State
) : UserInput(state) {
  private val logger: Logger = LoggerFactory.getLogger(ActionsInput::class.java)

  override fun renderField(
    group: FieldGroup<*>,
    field: Field
  ): Message {
    logger.info("rendering user input field: ${field.helpMessage}")
    // With no blocks, only the help text is sent with default Options, so the field's
    // displayLinkPreview setting is not applied.
    return this.toBlocks(field)?.let {
      this.state.sendMessage(
        field.helpMessage,
        Options(
          blocks = it,
          displayLinkPreview = field.options?.displayLinkPreview?: true
        )
      )
    } ?: this.state.sendMessage(
      text = field.helpMessage,
      options = Options()
    )
  }

  override fun redrawField(messageId: Long, field: Field) {
    logger.info("redrawing user input field: ${field.helpMessage}")
    // With no blocks nothing is edited, so the message keeps its old content even if the help text
    // changed.
    this.toBlocks(field)?.let {
      this.state.editMessage(
        messageId = messageId,
        options = Options(
          blocks = it,
          displayLinkPreview = field.options?.displayLinkPreview?: true
        )
      )
    }
  }

  private fun toBlocks(field: Field): List<LayoutBlock>? {
    // Example: six buttons at the default length of 4 give rows of 4 and 2, so two ActionsBlocks
    // follow the section. chunked throws if lineLength is not positive.
    val lineLength = field.keyboard?.lineLength?: DEFAULT_LINE_LENGTH
      // Each button's id, as a string, becomes its actionId, and every row gets a fresh random
      // blockId on each build.
      return field.keyboard?.buttons?.map { button ->
        ButtonElement.builder()
          .actionId(button.id.toString())
          .text(PlainTextObject(button.title, false))
          .build()
      }
      ?.chunked(lineLength)
      ?.map { actionsRow ->
        ActionsBlock.builder()
          .blockId(UUID.randomUUID().toString())
          .elements(actionsRow)
          .build()
      }
      ?.let {
        // The help-text section always comes first, followed by the button rows in order.
        listOf(
          SectionBlock.builder()
          .text(PlainTextObject(field.helpMessage, false))
          .build())
          .plus(it)
      }
  }

  companion object {
    const val DEFAULT_LINE_LENGTH = 4
  }
}
