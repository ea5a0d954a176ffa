package com.altatix.investigator.evidence

// One place evidence candidates can come from.
fun interface EvidenceSource {
    /**
     * Returns candidates together with coverage notes that explain any gaps.
     */
    fun find(): SourceResult
}
