package be.velsavia.tehanu.domain.model

import org.joda.time.DateTime

/**
 * Base for every message kind; each subclass must supply the id, date and both flags.
 */
abstract class  Message {

  abstract val messageId: Long

  abstract val date: DateTime

  /** Whether this message is an edition of a previous one. */
  abstract val isEdit: Boolean

  abstract val isForward: Boolean

}
