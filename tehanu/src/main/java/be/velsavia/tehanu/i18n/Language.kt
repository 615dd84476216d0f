package be.velsavia.tehanu.i18n

/**
 * Languages the text triggers can normalize and stem.
 */
enum class Language(private val snowballName: String) {
    ENGLISH("English"),
    SPANISH("Spanish"),
    FRENCH("French"),
    GERMAN("German"),
    DUTCH("Dutch");

    /**
     * The name of this language's stemmer for the normalizer.
     */
    fun toLuceneLanguage(): String = snowballName
}
