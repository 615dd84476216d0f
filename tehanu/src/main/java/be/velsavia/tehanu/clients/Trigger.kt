package be.velsavia.tehanu.clients

import be.velsavia.tehanu.i18n.Language

/**
 * Decides whether an update starts a handler.
 */
interface Trigger {
  val name: String

  fun applies(update: Update, language: Language): Boolean
}
