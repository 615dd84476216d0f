package be.velsavia.tehanu.messages.model

/**
 * How a text trigger applies its tokens: all, any or none of them must be in the text.
 */
enum class TextTriggerOperator {
  ALL,
  ANY,
  NONE
}
