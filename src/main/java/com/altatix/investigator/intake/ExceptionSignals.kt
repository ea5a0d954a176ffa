package com.altatix.investigator.intake

/**
 * Pulls exception types and messages by pattern from every line of the report — a one-line
 * exception in prose is just as much a signal as a stack.
 */
class ExceptionSignals : SignalExtractor {

    override fun extract(lines: List<String>): ReportSignals {
        val types = mutableListOf<String>()
        val messages = mutableListOf<String>()
        for (line in lines) {
            TYPED.find(line)?.let { m ->
                types.add(m.groupValues[1].substringAfterLast('.'))
                val msg = m.groupValues[2].trim()
                // A missing message group is empty, so it fails the length check and is skipped.
                if (msg.length in 4..MAX_MESSAGE) messages.add(msg)
            }
            // One line can add a message from both patterns.
            PANIC.find(line)?.let { m ->
                val msg = m.groupValues[1].trim()
                if (msg.length in 4..MAX_MESSAGE) messages.add(msg)
            }
        }
        return ReportSignals(
            exceptions = types.distinct().take(MAX_TYPES),
            messages = messages.distinct().take(MAX_TYPES),
        )
    }

    companion object {
        private val TYPED =
            Regex(
                """(?:^|\s|Caused by:\s*|Exception in thread "[^"]*"\s*)((?:[a-zA-Z_${'$'}][\w${'$'}]*\.)*[A-Z][\w${'$'}]*(?:Exception|Error|Failure|Fault|Panic))\b(?::\s*(.*))?""",
            )
        private val PANIC = Regex("""^\s*panic:\s*(.+)$""")
        private const val MAX_MESSAGE = 200
        private const val MAX_TYPES = 8
    }
}
