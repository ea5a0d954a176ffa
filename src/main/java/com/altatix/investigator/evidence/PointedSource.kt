package com.altatix.investigator.evidence

import com.altatix.client.investigator.PointedCode
import com.altatix.client.response.SymbolResponse
import com.altatix.investigator.InvestigationLimits

/**
 * What the user pointed at with `@`: a declaration is read whole, a file its declarations, a
 * folder the declarations of its first 40 files (narrowing, in coverage, when it names more).
 * Declaration sources are leaves only — naming a class does not silently include every one of its
 * methods; a pointed symbol that has since left the index is declared in coverage.
 */
class PointedSource(
    private val outlines: Outlines,
    private val files: Set<String>,
    private val pointed: List<PointedCode>,
) : EvidenceSource {
    override fun find(): SourceResult {
        val coverage = mutableListOf<String>()
        // One counter across all points, so candidates keep the order in which things were pointed
        // at, declarations within a file by start line.
        var order = 0
        val candidates = pointed.flatMap { point ->
            val symbolId = point.symbolId
            when {
                // A symbol id means one declaration, taken whole at priority 0 even when it
                // contains others.
                symbolId != null -> outlines.byId(point.path, symbolId)
                    ?.let { listOf(Candidate(it, "You pointed at it: @${point.label}", Candidate.POINTED, order++)) }
                    ?: run {
                        coverage += "@${point.label} is no longer in the index of ${point.path}; reindex to have it read."
                        emptyList()
                    }
                point.path in files -> {
                    val declarations = leaves(point.path)
                    if (declarations.isEmpty()) coverage += "@${point.path} has no declarations in the index; the model may read it with read_code."
                    declarations.map { Candidate(it, "In ${point.path}, which you pointed at", Candidate.POINTED_FILE, order++) }
                }
                else -> {
                    // The added slash keeps "src" from matching "src2/a.kt"; sorting makes the
                    // first 40 the same on every run.
                    val inside = files.filter { it.startsWith(point.path.trimEnd('/') + "/") }.sorted()
                    if (inside.isEmpty()) coverage += "@${point.path} is not a file or folder of the index."
                    if (inside.size > InvestigationLimits.MAX_POINTED_FILES) coverage += "@${point.path} holds ${inside.size} files; the declarations of the first 40 were considered. " +
                        "Point at a narrower folder or at the files themselves."
                    inside.take(InvestigationLimits.MAX_POINTED_FILES).flatMap { leaves(it) }
                        .map { Candidate(it, "In ${point.path}, which you pointed at", Candidate.POINTED_FILE, order++) }
                }
            }
        }
        return SourceResult(candidates, coverage)
    }

    private fun leaves(file: String): List<SymbolResponse> {
        val all = outlines.of(file)
        // Keeps only symbols that strictly contain no other. A class on lines 10..50 with a method
        // on 12..20 yields just the method; two symbols with identical ranges both stay.
        return all.filter { candidate -> all.none { it !== candidate && it.startLine >= candidate.startLine && it.endLine <= candidate.endLine && (it.startLine != candidate.startLine || it.endLine != candidate.endLine) } }.sortedBy { it.startLine }
    }
}
