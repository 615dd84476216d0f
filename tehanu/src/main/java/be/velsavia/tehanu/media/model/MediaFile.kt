package be.velsavia.tehanu.media.model

/**
 * A file sent in a message.
 *
 * @property url Where its content can be read.
 */
data class MediaFile(
    val id: String,
    val name: String?,
    val mimeType: String?,
    val url: String
)
