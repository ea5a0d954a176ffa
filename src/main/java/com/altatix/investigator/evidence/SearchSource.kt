package com.altatix.investigator.evidence

import com.altatix.investigator.InvestigationLimits
import com.altatix.workspace.CodeIndex

/**
 * Declarations the index ranks for the given queries, up to 8 hits per query. Hits without a
 * known declaration become their enclosing declarations or are dropped silently; a query that
 * fails or fills all 8 hits is noted in coverage.
 */
class SearchSource(
    private val index: CodeIndex,
    private val outlines: Outlines,
    private val queries: List<String>,
    private val priority: Int,
    private val label: String,
) : EvidenceSource {
    override fun find(): SourceResult {
        val coverage = mutableListOf<String>()
        // A repeated query is searched once.
        val candidates = queries.distinct().flatMap { query ->
            val hits = runCatching { index.search(query, InvestigationLimits.HITS_PER_SEARCH).hits }
                .getOrElse { coverage += "$label '$query' could not be searched."; emptyList() }
            // Exactly 8 hits means the limit may have cut off further matches.
            if (hits.size >= InvestigationLimits.HITS_PER_SEARCH) {
                coverage += "$label '$query': the best ${hits.size} matches were considered; narrower words would reach others."
            }
            hits.mapIndexedNotNull { rank, hit ->
                val symbolId = hit.symbolId
                val symbol = if (symbolId != null) {
                    // An id the outlines no longer know falls back to the declaration around the
                    // hit's line.
                    outlines.byId(hit.file, symbolId) ?: outlines.enclosing(hit.file, hit.startLine)
                } else {
                    outlines.enclosing(hit.file, hit.startLine)
                }
                // Rank is the hit's place within its own query; hits with no declaration are
                // dropped here without coverage.
                symbol?.let { Candidate(it, "$label: $query", priority, rank) }
            }
        }
        return SourceResult(candidates, coverage)
    }
}
