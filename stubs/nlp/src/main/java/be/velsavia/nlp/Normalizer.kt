// Replacement of the maker's be.velsavia.nlp library (not served by any registry): text
// normalization, handed on to Lucene's analyzers.
package be.velsavia.nlp

import org.apache.lucene.analysis.LowerCaseFilter
import org.apache.lucene.analysis.TokenStream
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter
import org.apache.lucene.analysis.snowball.SnowballFilter
import org.apache.lucene.analysis.standard.StandardTokenizer
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute
import java.io.StringReader

/**
 * Lower-cases [text], folds its accents and, with [stemming], stems each word with the Snowball
 * stemmer of [language] (a Snowball name such as "English" or "Spanish").
 */
class Normalizer(
    private val text: String,
    private val language: String,
    private val stemming: Boolean = false
) {
    fun normalize(): String {
        val tokenizer = StandardTokenizer().apply { setReader(StringReader(text)) }
        var stream: TokenStream = ASCIIFoldingFilter(LowerCaseFilter(tokenizer))
        if (stemming) {
            stream = SnowballFilter(stream, language)
        }
        val term = stream.addAttribute(CharTermAttribute::class.java)
        val words = mutableListOf<String>()
        stream.use {
            it.reset()
            while (it.incrementToken()) {
                words.add(term.toString())
            }
            it.end()
        }
        return words.joinToString(" ")
    }
}
