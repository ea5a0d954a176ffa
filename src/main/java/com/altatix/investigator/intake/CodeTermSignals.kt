package com.altatix.investigator.intake

/**
 * Mines the raw report text for code-shaped terms a user paste implicitly names — quoted spans and
 * identifier tokens. They are NOT claimed to be symbols.
 */
class CodeTermSignals : SignalExtractor {

    override fun extract(lines: List<String>): ReportSignals {
        val quoted = mutableListOf<String>()
        val ids = mutableListOf<String>()
        for (line in lines) {
            if (line.contains(FRAME)) {
                continue // frame-only lines never contribute code-shaped terms
            }
            for (match in QUOTED.findAll(line)) {
                // Only one QUOTED alternative matches, so the first non-empty group is the quoted
                // text; for example, `foo()` yields foo().
                val term = match.groupValues.drop(1).firstOrNull { it.isNotEmpty() }?.trim()
                if (term != null && term.length in 3..MAX_QUOTED) quoted.add(term)
            }
            for (match in IDENTIFIER.findAll(line)) {
                val term = match.value
                // COMMON is checked case-insensitively; for example, JavaScript matches the
                // camel-case pattern but is dropped.
                if (term.length in 4..MAX_TERM && term.lowercase() !in COMMON) ids.add(term)
            }
        }
        return ReportSignals(
            messages = quoted.distinct().take(MAX),
            terms = ids.distinct().take(MAX),
        )
    }

    companion object {
        private val FRAME =
            Regex("""^\s*(at\s|File ")""") // stack-frame lines
        private val QUOTED = Regex("""`([^`\n]+)`|"([^"\n]+)"|'([^'\n]{3,})'""")
        private val IDENTIFIER =
            Regex(
                """\b(?:[a-z]+[A-Z]\w*|[A-Z][a-z0-9]+[A-Z]\w*|[a-z]+_[a-z_0-9]+|[A-Za-z_]\w*\.[a-z_]\w*\(?|[A-Z][A-Z0-9_]*\d[A-Z0-9_]*)\b""",
            )
        private val COMMON = setOf("e.g", "i.e", "javascript", "typescript")
        private const val MAX_QUOTED = 120
        private const val MAX_TERM = 80
        private const val MAX = 8
    }
}
