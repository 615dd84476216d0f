package be.velsavia.tehanu.messages.model

/**
 * What a message sends; [type] tells the clients how to send [data].
 */
interface Response<T> {
  val type: String
  val data: T
}
