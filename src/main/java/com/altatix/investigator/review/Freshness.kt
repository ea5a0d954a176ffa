package com.altatix.investigator.review

import com.altatix.client.investigator.Investigation
import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.investigator.evidence.Hashes
import com.altatix.workspace.CodeIndex

/**
 * Judges whether an investigation still stands on the codebase as it is now.
 */
class Freshness(
    private val index: CodeIndex,
) {

    /**
     * The saved investigation with each evidence's [InvestigationEvidence.status]
     * judged against the repository as it is right now.
     */
    fun check(saved: Investigation): Investigation {
        // Hashes are kept per file for this call, so a file that reads successfully is hashed only
        // once.
        val hashes = HashMap<String, String?>()
        val evidence =
            saved.evidence.map { item ->
                val file = item.file
                // Evidence with no file or no recorded hash keeps its saved status.
                if (file == null || item.hash == null) {
                    item
                } else {
                    val now = hashes.getOrPut(file) { runCatching { Hashes.sha256(index.file(file)) }.getOrNull() }
                    when {
                        // A failed read or hash shows as unavailable instead of being thrown.
                        now == null -> item.copy(status = "unavailable")
                        now == item.hash -> item.copy(status = "current")
                        else -> item.copy(status = "changed")
                    }
                }
            }
        return saved.copy(evidence = evidence)
    }
}
