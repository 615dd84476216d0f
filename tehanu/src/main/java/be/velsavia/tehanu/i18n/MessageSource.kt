package be.velsavia.tehanu.i18n

import java.util.Properties

/**
 * Texts of the bundle `messages.properties` on the classpath. Args fill `{0}`, `{1}`... in order.
 */
class MessageSource {
    private val texts = Properties().apply {
        MessageSource::class.java.classLoader.getResourceAsStream("messages.properties")
            ?.reader(Charsets.UTF_8)
            ?.use { load(it) }
    }

    /**
     * The text of [key] with its args filled in; an unknown key gives the key itself.
     */
    operator fun get(key: String, vararg args: Any): String = fill(texts.getProperty(key) ?: key, args)

    /**
     * A text written `{key}` is looked up in the bundle; any other, or an unknown key, is taken as it
     * is. Then the args are filled in.
     */
    fun format(text: String, vararg args: Any): String =
        fill(KEY.matchEntire(text)?.let { texts.getProperty(it.groupValues[1]) } ?: text, args)

    private companion object {
        val KEY = Regex("\\{([^{}\\s]+)}")
    }

    private fun fill(text: String, args: Array<out Any>): String =
        args.foldIndexed(text) { index, result, arg -> result.replace("{$index}", arg.toString()) }
}
