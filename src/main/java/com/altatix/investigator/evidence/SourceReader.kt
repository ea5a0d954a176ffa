package com.altatix.investigator.evidence

import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.client.response.IndexedFileResponse
import com.altatix.investigator.InvestigationLimits
import com.altatix.workspace.CodeIndex

/**
 * Reads the selected declarations from the index's file snapshot. Each file is read once, hashed
 * against its outline-time hash (a changed or unreadable file's declarations are declared in
 * coverage, never read), then sliced to `startLine..endLine` from the SAME bytes. A declaration
 * that cannot fit the budget whole is excluded in coverage rather than read in part.
 */
class SourceReader(
    private val index: CodeIndex,
    private val files: Map<String, IndexedFileResponse>,
) {
    data class Read(val evidence: List<InvestigationEvidence>, val coverage: List<String>)

    fun read(picks: List<EvidenceBudget.Pick>, ids: Iterator<String>): Read {
        val contents = mutableMapOf<String, ByteArray?>()
        val coverage = mutableListOf<String>()
        val evidence = mutableListOf<InvestigationEvidence>()
        var bytes = 0
        var tooLarge = 0

        /**
         * Picks claim the budget in the order given, so earlier picks win when space runs out.
         */
        for (pick in picks) {
            val symbol = pick.symbol
            // A symbol whose file is not in the map is skipped without a coverage note.
            val indexed = files[symbol.file] ?: continue
            val raw = contents.getOrPut(indexed.path) {
                runCatching { index.file(indexed.path) }.getOrNull()
            }
            if (raw == null) {
                coverage += "${indexed.path} could not be read."
                continue
            }
            // Checked before slicing, so the outline's line numbers refer to exactly these bytes.
            if (Hashes.sha256(raw) != indexed.hash) {
                coverage += "${indexed.path} changed since indexing; its declarations were not read. Reindex and investigate again."
                continue
            }
            val lines = String(raw, Charsets.UTF_8).lines()
            // A range outside the file's lines is skipped silently; lines are 1-based.
            if (symbol.startLine < 1 || symbol.endLine > lines.size || symbol.endLine < symbol.startLine) continue
            val text = lines.subList(symbol.startLine - 1, symbol.endLine).joinToString("\n")
            val size = text.toByteArray(Charsets.UTF_8).size
            // 48 KiB per declaration, 192 KiB in total
            if (size > InvestigationLimits.MAX_SOURCE_BYTES || bytes + size > InvestigationLimits.MAX_TOTAL_BYTES) {
                // Never truncated. The loop goes on, so a smaller later pick may still fit: with
                // 150 KiB used, 40 KiB fits (190 ≤ 192), 48 KiB does not.
                tooLarge++
                continue
            }
            bytes += size
            evidence += InvestigationEvidence(
                id = ids.next(),
                kind = SOURCE,
                label = Outlines.label(symbol),
                text = text,
                file = indexed.path,
                startLine = symbol.startLine,
                endLine = symbol.endLine,
                hash = Hashes.sha256(raw),
                why = pick.reasons.joinToString(" · "),
            )
        }
        if (tooLarge > 0) {
            coverage += "$tooLarge whole declarations were left out by the evidence size budget. " +
                "The model may still read them with read_code; or narrow the report to their names in a new investigation."
        }
        /**
         * A changed or unreadable file adds its note once per declaration; distinct keeps one.
         */
        return Read(evidence, coverage.distinct())
    }

    companion object {
        const val SOURCE = "source"
    }
}
