package be.velsavia.tehanu.clients.slack

import be.velsavia.tehanu.messages.MessageBuilder
import com.slack.api.model.block.LayoutBlock

/**
 * Block Kit blocks sent with the message, read by the Slack client as the "blocks" option.
 */
fun MessageBuilder.blocks(blocks: List<LayoutBlock>): MessageBuilder = option("blocks", blocks)
