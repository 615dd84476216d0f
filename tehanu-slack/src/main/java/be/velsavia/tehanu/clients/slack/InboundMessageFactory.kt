/*
 * Converts Slack SDK messages and event payloads into the bot's own Message model. One overload
 * builds a TextMessage whose entities come from the message's rich-text blocks. The other maps an
 * event subtype to a ChatEvent and wraps the raw payload in a ChatMessage. Both stamp the current
 * time and set the bot-related flags to false rather than reading them from the input, and the
 * factory keeps no state between calls.
 */
package be.velsavia.tehanu.clients.slack

import be.velsavia.tehanu.clients.slack.model.EventNames
import be.velsavia.tehanu.messages.model.ChatEvent
import be.velsavia.tehanu.messages.model.ChatMessage
import be.velsavia.tehanu.messages.model.EntityType
import be.velsavia.tehanu.messages.model.Message
import be.velsavia.tehanu.messages.model.MessageEntity
import be.velsavia.tehanu.messages.model.TextMessage

import com.slack.api.model.block.RichTextBlock
import com.slack.api.model.block.element.RichTextSectionElement

import org.joda.time.DateTime

class InboundMessageFactory {
  /**
   * Only rich_text blocks add entities, and in them only section elements are kept; null blocks
   * give an empty entity list. Example: a section holding text "hi " then a user element yields
   * two entities, RICH_TEXT "hi " and MENTION with the user id.
   */
  fun createMessage(id: Long, message: com.slack.api.model.Message): Message {
    return TextMessage(
      id = id,
      date = DateTime.now(),
      isCommand = false,
      mentionsBot = false,
      text = message.text,
      entities = message.blocks
        ?.filter { it.type == "rich_text" }
        ?.flatMap {
          // Throws IllegalArgumentException if a block typed rich_text is not a RichTextBlock, and
          // smart-casts it so its elements can be read.
          require(it is RichTextBlock)
          it.elements.filterIsInstance<RichTextSectionElement>()
        }
        ?.flatMap { it.elements }
        ?.map {
          // Channel, user, team, user group and broadcast elements all become MENTION, so only
          // jslackModel tells them apart; links become URL, text, emoji and dates RICH_TEXT, and
          // anything else UNKNOWN with its type string as value.
          when (it) {
            is RichTextSectionElement.Text -> MessageEntity(
              type = EntityType.RICH_TEXT,
              value = it.text,
              jslackModel = it
            )
            is RichTextSectionElement.Channel -> MessageEntity(
              type = EntityType.MENTION,
              value = it.channelId,
              jslackModel = it
            )
            is RichTextSectionElement.User -> MessageEntity(
              type = EntityType.MENTION,
              value = it.userId,
              jslackModel = it
            )
            is RichTextSectionElement.Emoji -> MessageEntity(
              type = EntityType.RICH_TEXT,
              value = it.name,
              jslackModel = it
            )
            is RichTextSectionElement.Link -> MessageEntity(
              type = EntityType.URL,
              value = it.url,
              jslackModel = it
            )
            is RichTextSectionElement.Team -> MessageEntity(
              type = EntityType.MENTION,
              value = it.teamId,
              jslackModel = it
            )
            is RichTextSectionElement.UserGroup -> MessageEntity(
              type = EntityType.MENTION,
              value = it.usergroupId,
              jslackModel = it
            )
            is RichTextSectionElement.Broadcast -> MessageEntity(
              type = EntityType.MENTION,
              value = it.range,
              jslackModel = it
            )
            is RichTextSectionElement.Date -> MessageEntity(
              type = EntityType.RICH_TEXT,
              value = it.timestamp.toString(),
              jslackModel = it
            )
            else -> MessageEntity(
              type = EntityType.UNKNOWN,
              value = it.type,
              jslackModel = it
            )
          }
        }
        ?: emptyList()
    )
  }

  /**
   * Only these six subtypes are accepted; any other throws a RuntimeException naming the subtype,
   * so callers must filter or catch it.
   */
  fun createMessage(id: Long, subtype: String, event: Any): Message {
    val chatEvent: ChatEvent = when (subtype) {
      "member_left_channel" -> ChatEvent(
        EventNames.memberLeft)
      "channel_rename" -> ChatEvent(
        EventNames.channelRenamed)
      "channel_created" -> ChatEvent(
        EventNames.channelCreated)
      "channel_deleted" -> ChatEvent(
        EventNames.channelDeleted)
      "member_joined_channel" -> ChatEvent(
        EventNames.memberJoined)
      "channel_topic" -> ChatEvent(
        EventNames.topicChanged)
      else -> throw RuntimeException("Unhandled event: $subtype")
    }

    // The date is the time of conversion, not of the Slack event, and the event object is passed
    // on unchanged as data.
    return ChatMessage(
      id=id,
      date=DateTime.now(),
      isMessageFromBot=false,
      mentionsBot=false,
      event=chatEvent,
      data=event)
  }
}
