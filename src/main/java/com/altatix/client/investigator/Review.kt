/*
 * Holds the reviewer's progress on one case: how each suspect was looked at and judged, the
 * outcome of each next check, a note, a streak with its best, the case status and the rank it
 * earned. Suspects and checks are keyed by their index in the analysis.
 */
package com.altatix.client.investigator

/** The reviewer's work on one case, keyed by suspect and check index. */
data class CaseReview(
    val suspects: Map<Int, SuspectReview> = emptyMap(),
    val checks: Map<Int, CheckOutcome> = emptyMap(),
    val note: String = "",
    val streak: Int = 0,
    val best: Int = 0,
    val status: String = "open",
    val rank: CaseRank? = null,
    val updatedAt: Long = 0,
) {
    companion object {
        /**
         * The only verdicts a suspect may take. A null verdict means none is set.
         */
        val VERDICTS = setOf("confirmed", "ruled_out", "needs_evidence")
    }
}

/** How one suspect was looked at, and the verdict on it with how it was reached ([finish]). */
data class SuspectReview(
    val read: Boolean = false,
    val checked: Boolean = false,
    val voiced: Boolean = false,
    val verdict: String? = null,
    val note: String = "",
    val finish: String? = null,
    val at: Long? = null,
)

/**
 * Whether a next check was done, and what was observed when it was.
 */
data class CheckOutcome(val done: Boolean = false, val observed: String = "")

/** The rank a closed case earns, with the counts it rests on. */
data class CaseRank(
    val name: String,
    val kanji: String,
    val verdict: String,
    val confirmed: Int,
    val ruledOut: Int,
    val needs: Int,
    val clean: Int,
    val blindSpots: Int,
    val silentClears: Int,
    val best: Int,
)
