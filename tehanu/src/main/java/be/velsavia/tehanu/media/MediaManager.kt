/*
 * Opens a media file's content as a stream read from its URL.
 */
package be.velsavia.tehanu.media

import be.velsavia.tehanu.media.model.MediaFile
import java.io.InputStream
import java.net.URI

class MediaManager {
    fun readContent(mediaFile: MediaFile): InputStream = URI(mediaFile.url).toURL().openStream()
}
