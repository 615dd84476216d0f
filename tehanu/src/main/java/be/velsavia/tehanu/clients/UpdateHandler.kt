package be.velsavia.tehanu.clients

import be.velsavia.tehanu.acl.HandlerSecurity
import be.velsavia.tehanu.clients.model.TriggerCondition
import be.velsavia.tehanu.clients.model.TriggerGroup
import be.velsavia.tehanu.i18n.Language
import be.velsavia.tehanu.i18n.MessageSource
import be.velsavia.tehanu.messages.model.ChatUpdate

/**
 * A handler function with its triggers and its security.
 *
 * @property inlineQuery Whether it answers inline queries, the updates that are not in a chat.
 */
class UpdateHandler(
  val name: String,
  val messageSource: MessageSource,
  private val triggers: TriggerGroup,
  private val language: Language,
  private val security: HandlerSecurity?,
  private val inlineQuery: Boolean,
  private val function: (UpdateContext) -> Unit
) {
  fun applies(update: Update): Boolean = when {
    inlineQuery -> update !is ChatUpdate
    triggers.condition == TriggerCondition.ALL -> triggers.triggers.all { it.applies(update, language) }
    else -> triggers.triggers.any { it.applies(update, language) }
  }

  /**
   * Checks the security, then runs the function.
   */
  fun exec(context: UpdateContext) {
    security?.checkPermissions(context.chat, context.user)
    function(context)
  }
}
