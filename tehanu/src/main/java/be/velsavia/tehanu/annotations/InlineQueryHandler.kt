package be.velsavia.tehanu.annotations

/**
 * Runtime retention keeps this marker readable through reflection on the annotated function.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
/**
 * InlineQueryHandler annotation.
 *
 * Marks a function that handles inline queries.
 */
annotation class InlineQueryHandler
