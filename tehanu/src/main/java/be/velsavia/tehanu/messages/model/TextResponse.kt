/*
 * A plain text response whose type is always the constant text.
 */
package be.velsavia.tehanu.messages.model

data class TextResponse(override val data: String) : Response<String> {
  override val type: String = TYPE

  companion object {
    const val TYPE = "text"
  }
}
