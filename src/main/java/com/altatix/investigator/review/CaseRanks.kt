/*
 * Grades a closed case review into one of four ranks, based on how each suspect's verdict was
 * reached. It packs that rank into a CaseRank along with counts per verdict and the best streak.
 * CaseReviews.settle calls it only when it finds the case closed.
 */
package com.altatix.investigator.review

import com.altatix.client.investigator.CaseRank
import com.altatix.client.investigator.CaseReview
import com.altatix.client.investigator.InvestigationAnalysis

/** The reviewer's ladder. */
object CaseRanks {

    fun rank(review: CaseReview, analysis: InvestigationAnalysis): CaseRank {
        // Only suspects whose index falls within the analysis's hypotheses are counted. Review
        // entries for other indices, and suspects never reviewed, are dropped.
        val reviewed = analysis.hypotheses.indices.mapNotNull { review.suspects[it] }
        val verdicts = reviewed.mapNotNull { it.finish }
        val blind = verdicts.count { it == CaseReviews.BLIND }
        val clean = verdicts.count { it == CaseReviews.CLEAN }
        // A suspect ruled out with no note.
        val silent = reviewed.count { it.verdict == "ruled_out" && it.note.isBlank() }
        // Floored at 1 so the ratios below never divide by zero. With no finishes every ratio is
        // 0, so the result falls through to Jōnin.
        val total = verdicts.size.coerceAtLeast(1)
        val (name, kanji, line) = when {
            // Cases are tried in order. With 10 finishes: 0 blind, 7 clean and no silent clears
            // gives Kage; 1 blind gives Jōnin; 4 blind gives Chūnin; 5 blind gives Genin. No blind
            // spots but under 70% clean also lands on Jōnin.
            blind == 0 && clean.toDouble() / total >= 0.7 && silent == 0 ->
                Triple("Kage", "影", "Every suspect faced and answered. The next on-call will thank you.")
            blind.toDouble() / total <= 0.1 ->
                Triple(
                    "Jōnin",
                    "上忍",
                    if (silent > 0) "Sound work, but some suspects were ruled out without a word on why."
                    else "Sound work. A few calls were quick; none were careless.",
                )
            blind.toDouble() / total <= 0.4 ->
                Triple("Chūnin", "中忍", "Case closed. Some suspects you never looked at.")
            else ->
                Triple(
                    "Genin",
                    "下忍",
                    "You named a cause without reading the evidence. The next incident will find you here again.",
                )
        }
        return CaseRank(
            name = name,
            kanji = kanji,
            verdict = line,
            confirmed = reviewed.count { it.verdict == "confirmed" },
            ruledOut = reviewed.count { it.verdict == "ruled_out" },
            needs = reviewed.count { it.verdict == "needs_evidence" },
            clean = clean,
            blindSpots = blind,
            silentClears = silent,
            best = review.best,
        )
    }
}
