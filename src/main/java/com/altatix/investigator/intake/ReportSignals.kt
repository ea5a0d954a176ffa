/*
 * Gathers what extractors find in a report; results merge with plus, and exactSearches turns them
 * into one bounded list of search strings.
 */
package com.altatix.investigator.intake

data class ReportSignals(
    val frames: List<ReportFrame> = emptyList(),
    val exceptions: List<String> = emptyList(),
    val messages: List<String> = emptyList(),
    val terms: List<String> = emptyList(),
    val notes: List<String> = emptyList(),
) {
    /**
     * Exceptions, messages and terms drop repeats, keeping first-seen order; frames and notes keep
     * every entry, so repeated stack lines stay separate.
     */
    operator fun plus(other: ReportSignals): ReportSignals =
        ReportSignals(
            frames = frames + other.frames,
            exceptions = (exceptions + other.exceptions).distinct(),
            messages = (messages + other.messages).distinct(),
            terms = (terms + other.terms).distinct(),
            notes = notes + other.notes,
        )

    /**
     * Order is exceptions, then messages, then terms: with exceptions [A] and messages [A, B],
     * limit 2 gives [A, B].
     */
    fun exactSearches(limit: Int): List<String> =
        (exceptions + messages + terms).distinct().take(limit)

    companion object {
        val NONE = ReportSignals()
    }
}
