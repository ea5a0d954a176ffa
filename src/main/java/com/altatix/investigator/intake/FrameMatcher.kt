package com.altatix.investigator.intake

import com.altatix.client.response.SymbolResponse
import com.altatix.investigator.evidence.Outlines

/**
 * Maps a normalized report frame onto this product's code. Exact file matching only — no path
 * guessing: a unique suffix/basename hit resolves, anything ambiguous abstains.
 */
class FrameMatcher(private val files: Set<String>, private val outlines: Outlines) {

    fun match(frame: ReportFrame): Match {
        val f = frame.frame
        val exact = files.filter { it == f.file || it == f.suffix || it.endsWith("/${f.suffix}") || f.file.endsWith("/$it") }
        val matches =
            exact.ifEmpty {
                // Strips both separators so Windows-style paths also yield a basename.
                val base = f.file.substringAfterLast('/').substringAfterLast('\\')
                files.filter { it.substringAfterLast('/') == base }
            }
        // Zero or several hits abstain; candidates still reports the count.
        if (matches.size != 1) {
            return Match(file = null, symbol = null, candidates = matches.size)
        }
        val file = matches.single()
        return Match(file, outlines.enclosing(file, f.line), candidates = 1)
    }

    data class Match(val file: String?, val symbol: SymbolResponse?, val candidates: Int)
}
