package be.velsavia.tehanu.messages

import be.velsavia.nlp.Distance
import be.velsavia.nlp.Normalizer
import be.velsavia.tehanu.clients.Trigger
import be.velsavia.tehanu.clients.Update
import be.velsavia.tehanu.i18n.Language
import be.velsavia.tehanu.messages.model.ChatUpdate
import be.velsavia.tehanu.messages.model.EntityType
import be.velsavia.tehanu.messages.model.Message
import be.velsavia.tehanu.messages.model.MessageEntity
import be.velsavia.tehanu.messages.model.TextTriggerOperator
import be.velsavia.tehanu.support.TriggerSupport
import org.slf4j.LoggerFactory
import be.velsavia.tehanu.annotations.Trigger as TriggerAnnotation

/**
 * A Trigger that matches content of Text messages.
 */
class TextTrigger(override val name: String,
                  private val contains: List<String> = listOf(),
                  private val startsWith: String?,
                  private val endsWith: String?,
                  private val regex: Regex?,
                  private val distance: Float = -1f,
                  private val ignoreCase: Boolean,
                  private val normalize: Boolean,
                  private val stemming: Boolean,
                  private val stripEntities: Boolean,
                  private val operator: TextTriggerOperator): Trigger {

    override fun applies(update: Update, language: Language): Boolean {
        // Updates that are not chat messages, or that have no text, never match.
        return update is ChatUpdate
                && update.message != null
                && update.message.hasText()
                && applies(update.message, language)
    }

    private fun applies(message: Message, language: Language): Boolean {
        logger.debug("evaluating text matches within the message")
        // Entities are stripped first, while their values still stand in the text as sent; the
        // rest is normalized after.
        val text = listOfNotNull<(String) -> String>(
            { text -> stripEntities(text, message.entities) },
            { text -> normalize(text, language) },
        ).fold(message.text) { processed, transformer ->
            transformer(processed)
        }

        // Every check must pass. Each one returns true when its own option is unset, so a trigger
        // with no options matches any text.
        return listOf<(String) -> Boolean>(
            { value -> startsWith(value) },
            { value -> endsWith(value) },
            { value -> matches(value) },
            { value -> contains(value, language) },
        ).all { it(text) }
    }

    private fun normalize(input: String, language: Language): String {
        return if (normalize) {
            logger.debug("normalizing input (stemming: $stemming)")
            val normalizer = Normalizer(input, language.toLuceneLanguage(), stemming = stemming)
            normalizer.normalize()
        } else {
            input
        }
    }

    private fun stripEntities(input: String, entities: List<MessageEntity>): String {
        return if (stripEntities) {
            logger.debug("stripping message entities")
            // RICH_TEXT entities stay in the text. Every other entity is removed wherever its
            // value text occurs, not by its position in the message.
            entities.filter { entity ->
                entity.type != EntityType.RICH_TEXT
            }.fold(input) { text, entity ->
                text.replace(entity.value, "")
            }
        } else {
            input
        }
    }

    private fun startsWith(value: String): Boolean {
        return if (startsWith != null) {
            logger.debug("message must start with $startsWith (ignore case: $ignoreCase)")
            // ignoreCase only affects startsWith, endsWith and the substring search. Regex case
            // handling is fixed when the Regex is built.
            value.startsWith(startsWith, ignoreCase)
        } else {
            true
        }
    }

    private fun endsWith(value: String): Boolean {
        return if (endsWith != null) {
            logger.debug("message must end with $endsWith (ignore case: $ignoreCase)")
            value.endsWith(endsWith, ignoreCase)
        } else {
            true
        }
    }

    private fun matches(value: String): Boolean {
        return if (regex != null) {
            logger.debug("message must match the regex: $regex")
            // The whole text must match the pattern. A match in part of the text is not enough.
            regex.matches(value)
        } else {
            true
        }
    }

    private fun contains(value: String, language: Language): Boolean {
        // Tokens go through the same normalization as the input, so both sides are compared in the
        // same form. This is recomputed on every call.
        val tokens = contains.map { normalize(it, language) }
        val func: ((String) -> Boolean) -> Boolean = when(operator) {
            TextTriggerOperator.ALL -> tokens::all
            TextTriggerOperator.ANY -> tokens::any
            TextTriggerOperator.NONE -> tokens::none
        }

        // An empty token list always passes. Without this check, ANY over an empty list would be
        // false.
        return tokens.isEmpty() || func { token ->
            if (distance > 0) {
                Distance.jaroWinkler(value, token) >= distance
            } else {
                value.contains(token, ignoreCase)
            }
        }
    }

    companion object : TriggerSupport() {
        const val CONTAINS = "contains"
        const val STARTS_WITH = "starts-with"
        const val ENDS_WITH = "ends-with"
        const val REGEX = "regex"
        const val DISTANCE = "distance"
        const val IGNORE_CASE = "ignore-case"
        const val NORMALIZE = "normalize"
        const val STEMMING = "stemming"
        const val STRIP_ENTITIES = "strip-entities"
        const val OPERATOR = "operator"

        private val logger = LoggerFactory.getLogger(TextTrigger::class.java)

        /**
         * Creates a new instance of a text trigger.
         *
         * @param name Name of the trigger.
         * @param contains List of tokens that must be in the text.
         * @param startsWith Text that an input must start with.
         * @param endsWith Text that an input must end with.
         * @param regex Regular expression that an input must match.
         * @param distance Minimal similarity to be considered a match.
         * @param ignoreCase When enabled letter casing is ignored.
         * @param normalize Normalizes the input before evaluating the patterns
         * in the trigger.
         * @param stemming Stems the input before evaluating the patterns
         * in the trigger. Only applies if normalization is enabled.
         * @param stripEntities Removes all message entities before evaluating
         * the patterns.
         * @param operator Operator applied to the contained tokens.
         *
         * @return A new instance of the text trigger.
         */
        fun new(name: String,
                contains: List<String> = listOf(),
                startsWith: String? = null,
                endsWith: String? = null,
                regex: Regex? = null,
                distance: Float = -1f,
                ignoreCase: Boolean = true,
                normalize: Boolean = false,
                stemming: Boolean = true,
                stripEntities: Boolean = false,
                operator: TextTriggerOperator = TextTriggerOperator.ANY): TextTrigger {
            return TextTrigger(
                name, contains, startsWith, endsWith, regex, distance,
                ignoreCase, normalize, stemming, stripEntities, operator
            )
        }

        override fun new(name: String, triggerConfig: TriggerAnnotation): Trigger {
            // Flags are true only when the param is present. Unlike new() above, ignore-case and
            // stemming default to false here.
            val ignoreCase = triggerConfig.hasParam(IGNORE_CASE)
            val regex = triggerConfig.getParam(REGEX)
            val startsWith = triggerConfig.getParam(STARTS_WITH)
            val endsWith = triggerConfig.getParam(ENDS_WITH)
            val contains = triggerConfig.getParams(CONTAINS).toList()
            val regexpWithOption = if (ignoreCase) {
                regex?.toRegex(RegexOption.IGNORE_CASE)
            } else {
                regex?.toRegex()
            }
            // A value that is not a number throws NumberFormatException while the trigger is
            // built.
            val distance = triggerConfig.getParam(DISTANCE)?.toFloat() ?: -1f
            val normalize = triggerConfig.hasParam(NORMALIZE)
            val stemming = triggerConfig.hasParam(STEMMING)
            val stripEntities = triggerConfig.hasParam(STRIP_ENTITIES)
            // The name is upper-cased, so "all" maps to ALL. An unknown name throws
            // IllegalArgumentException from valueOf.
            val operator = triggerConfig.getParam(OPERATOR)?.uppercase()
            val operations = operator?.let {
                TextTriggerOperator.valueOf(it)
            } ?: TextTriggerOperator.ANY

            return TextTrigger(name,
                contains = contains,
                startsWith = startsWith,
                endsWith = endsWith,
                regex = regexpWithOption,
                ignoreCase = ignoreCase,
                distance = distance,
                normalize = normalize,
                stemming = stemming,
                stripEntities = stripEntities,
                operator = operations
            )
        }
    }
}
