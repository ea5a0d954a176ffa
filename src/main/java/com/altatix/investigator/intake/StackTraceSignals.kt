/*
 * Pulls stack frames from the report lines, keeping each frame's line index and trimmed text.
 */
package com.altatix.investigator.intake

import com.altatix.logindexer.StackFrames

class StackTraceSignals : SignalExtractor {
    override fun extract(lines: List<String>): ReportSignals =
        try {
            ReportSignals(
                frames =
                    StackFrames.parse(lines).map { (index, frame) ->
                        ReportFrame(index, lines[index].trim(), frame)
                    },
            )
        } catch (e: NumberFormatException) {
            ReportSignals(
                notes = listOf("A stack location had an invalid line number; stack matching was skipped."),
            )
        }
}
