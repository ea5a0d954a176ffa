package com.altatix.investigator.evidence

import com.altatix.client.response.SymbolResponse
import com.altatix.investigator.InvestigationLimits

/**
 * Orders candidates by priority, then order, merges those that share a symbol id (keeping every
 * distinct reason), and keeps the first [maxItems]; the rest are counted as omitted.
 */
class EvidenceBudget(private val maxItems: Int = InvestigationLimits.MAX_ITEMS) {

    fun select(candidates: List<Candidate>): Selection {
        // LinkedHashMap keeps first-seen order, so the values stay sorted.
        val merged = LinkedHashMap<String, Pick>()
        // Sorting before merging means a merged pick keeps the symbol and priority of its
        // best-ranked candidate; later ones only add reasons.
        for (candidate in candidates.sortedWith(compareBy(Candidate::priority, Candidate::order))) {
            val previous = merged[candidate.symbol.id]
            merged[candidate.symbol.id] = if (previous == null) {
                Pick(candidate.symbol, listOf(candidate.reason), candidate.priority)
            } else {
                previous.copy(reasons = (previous.reasons + candidate.reason).distinct())
            }
        }
        val picks = merged.values.toList()
        val kept = picks.take(maxItems)
        // For example, 30 distinct symbols with maxItems 24 keep 24 and report 6 omitted.
        return Selection(kept, (picks.size - kept.size).coerceAtLeast(0))
    }

    data class Pick(val symbol: SymbolResponse, val reasons: List<String>, val priority: Int)
    data class Selection(val picks: List<Pick>, val omitted: Int)
}
