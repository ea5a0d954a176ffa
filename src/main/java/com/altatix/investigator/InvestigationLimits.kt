package com.altatix.investigator

/**
 * Every number that bounds an investigation lives here, so the limits read in one place.
 */
object InvestigationLimits {
    // Input.
    const val MAX_INPUT_BYTES = 128 * 1024
    /**
     * Counted in characters, unlike the byte limits around it.
     */
    const val MAX_DEPLOYMENT_CHARS = 500

    // Input against the index: declarations pointed at per set.
    const val MAX_POINTED = 20

    // Files a run may point at.
    const val MAX_POINTED_FILES = 40

    // The uploaded attachment's text alone.
    const val MAX_ATTACHMENT_TEXT_BYTES = 256 * 1024

    // Intake: stack frames inspected.
    const val MAX_FRAMES = 40

    // Searching: selected queries searched per run.
    const val MAX_QUERIES = 6

    // Longest query that is searched.
    const val MAX_QUERY_CHARS = 300
    /**
     * Hits kept from each search; neighbours are capped per declaration alike.
     */
    const val HITS_PER_SEARCH = 8
    const val NEIGHBORS_PER_DECLARATION = 8

    // The evidence bundle itself.
    const val MAX_ITEMS = 24
    /**
     * With 48 KiB per source and 192 KiB in total, four maximum-size sources reach the total cap.
     */
    const val MAX_SOURCE_BYTES = 48 * 1024
    const val MAX_TOTAL_BYTES = 192 * 1024

    // Read declarations whose git history is added.
    const val MAX_HISTORY = 3

    // Default number of analysis rounds.
    const val ANALYSIS_ROUNDS = 5
    /**
     * Largest response accepted, in bytes.
     */
    const val MAX_RESPONSE_BYTES = 512 * 1024

    // How many investigations one page of the history holds.
    const val PAGE_SIZE = 30

    // The team's shared case notes.
    const val MAX_NOTE_CHARS = 4000
}
