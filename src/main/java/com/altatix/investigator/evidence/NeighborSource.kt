/*
 * Produces leads from the call neighbors of each primary symbol. Edges from both `index.edges`
 * calls are merged, and only "call" edges are kept. At most NEIGHBORS_PER_DECLARATION of them are
 * followed per symbol. Each neighbor id is resolved to a file through the index and to a symbol
 * through `Outlines`. When links are cut, coverage notes say so.
 */
package com.altatix.investigator.evidence

import com.altatix.client.response.SymbolResponse
import com.altatix.investigator.InvestigationLimits.NEIGHBORS_PER_DECLARATION
import com.altatix.workspace.CodeIndex

/** Leads from callers and callees of the primary symbols (call edges). */
class NeighborSource(
    private val index: CodeIndex,
    private val outlines: Outlines,
    private val primary: List<SymbolResponse>,
) : EvidenceSource {
    override fun find(): SourceResult {
        val coverage = mutableListOf<String>()
        val candidates =
            primary.flatMap { symbol ->
                val name = Outlines.label(symbol)
                // A failure in either call discards both edge lists. Edges from the `true` call
                // come first, so they survive truncation and get the lower ranks.
                val edges = runCatching { index.edges(symbol.id, true) + index.edges(symbol.id, false) }.getOrDefault(emptyList())
                val calls = edges.filter { it.type == "call" }
                if (calls.size > NEIGHBORS_PER_DECLARATION) {
                    coverage += "$name: $NEIGHBORS_PER_DECLARATION of ${calls.size} call links were followed. Ask about the others by name to follow them."
                }
                calls
                    .take(NEIGHBORS_PER_DECLARATION)
                    .mapIndexedNotNull { rank, edge ->
                        val outgoing = edge.from == symbol.id
                        // The symbol is `from` on outgoing edges, so the neighbor is the other
                        // end. The label is worded from the neighbor's side: "Called by" means the
                        // symbol calls it.
                        val neighborId = if (outgoing) edge.to else edge.from
                        val node = index.node(neighborId) ?: return@mapIndexedNotNull null
                        val neighbor = outlines.byId(node.file, neighborId) ?: return@mapIndexedNotNull null
                        // The rank is the position in the truncated list, so unresolved neighbors
                        // leave gaps in `order`.
                        Candidate(neighbor, if (outgoing) "Called by $name" else "Calls $name", Candidate.NEIGHBOR, order = rank)
                    }
            }
        return SourceResult(candidates, coverage)
    }
}
