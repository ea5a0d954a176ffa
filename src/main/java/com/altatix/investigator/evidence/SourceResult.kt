package com.altatix.investigator.evidence

/** One source's result: its candidates and the coverage it reports. */
data class SourceResult(val candidates: List<Candidate>, val coverage: List<String> = emptyList()) {
    companion object {
        /**
         * Shared empty result with no candidates and no coverage.
         */
        val NONE = SourceResult(emptyList())
    }
}
