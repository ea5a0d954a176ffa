/*
 * A single pass over the report lines that returns the signals it found.
 */
package com.altatix.investigator.intake

fun interface SignalExtractor {
    fun extract(lines: List<String>): ReportSignals
}
