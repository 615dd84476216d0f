/*
 * Maps raw chat type strings onto ChatType values, falling back to UNKNOWN.
 */
package be.velsavia.tehanu.clients.model

/**
 * Every possible chat type.
 */
enum class ChatType(val types: List<String>) {
  PRIVATE(types = listOf("private")),
  GROUP(types = listOf("group", "supergroup")),
  UNKNOWN(types = listOf("unknown"));

  companion object {

    /**
     * Matching is exact and case-sensitive: "supergroup" gives GROUP, "channel" gives UNKNOWN.
     */
    fun from(type: String) = ChatType.values().find { it.types.contains(type) }
      ?: UNKNOWN

  }

}
