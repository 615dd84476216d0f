/*
 * Kinds of message entity, which messages can be searched by.
 */
package be.velsavia.tehanu.messages.model

enum class EntityType {
  MENTION,
  HASHTAG,
  COMMAND,
  URL,
  RICH_TEXT,
  UNKNOWN
}
