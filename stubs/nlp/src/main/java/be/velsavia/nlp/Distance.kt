// Replacement of the maker's be.velsavia.nlp library (not served by any registry): string
// similarity, handed on to commons-text.
package be.velsavia.nlp

import org.apache.commons.text.similarity.JaroWinklerSimilarity

object Distance {
    private val jaroWinkler = JaroWinklerSimilarity()

    /** Jaro-Winkler similarity of [left] and [right], from 0 (nothing alike) to 1 (equal). */
    fun jaroWinkler(left: String, right: String): Float = jaroWinkler.apply(left, right).toFloat()
}
