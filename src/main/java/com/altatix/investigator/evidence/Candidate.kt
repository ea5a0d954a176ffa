/*
 * Holds one symbol proposed as evidence and why; EvidenceBudget sorts by priority, then order.
 */
package com.altatix.investigator.evidence

import com.altatix.client.response.SymbolResponse

data class Candidate(
    val symbol: SymbolResponse,
    val reason: String,
    val priority: Int,
    val order: Int = 0,
) {
    /**
     * Tiers run POINTED 0 through NEIGHBOR 5; lower sorts first.
     */
    companion object {
        // Priorities: lower values are selected first.
        const val POINTED = 0
        const val FRAME = 1
        const val EXACT = 2
        const val POINTED_FILE = 3
        const val PLANNED = 4
        const val NEIGHBOR = 5
    }
}
