/*
 * Turns stack-frame match results into FRAME-tier candidates and writes a coverage note for each
 * frame that yields none. A frame becomes a candidate only when exactly one local file matched and
 * a declaration covers its line.
 */
package com.altatix.investigator.evidence

import com.altatix.investigator.intake.FrameMatcher
import com.altatix.investigator.intake.ReportFrame

// Stack frames as evidence: every frame that leaves without a candidate says why in the coverage notes.
class FrameSource(
    private val matches: List<Pair<ReportFrame, FrameMatcher.Match>>,
    private val omitted: Int,
) : EvidenceSource {

    override fun find(): SourceResult {
        val coverage = mutableListOf<String>()
        // Omitted counts frames past those matched; at zero no note is written.
        if (omitted > 0) {
            coverage += "Only the first ${matches.size} stack frames were matched to local source " +
                "($omitted more were not); the complete trace remains in the report."
        }
        // The index counts every match, dropped ones included, so frame #3 keeps its label and
        // order even if #2 is dropped.
        val candidates = matches.mapIndexedNotNull { index, (frame, match) ->
            val name = "${frame.frame.file}:${frame.frame.line}"
            // Checked in order, so a frame with 2 candidate files is noted as unresolved even if a
            // symbol is set.
            when {
                match.candidates == 0 -> {
                    coverage += "$name: no local source (a library, generated code, or another repository)."
                    null
                }
                match.candidates > 1 -> {
                    coverage += "$name: ${match.candidates} local files share that name; left unresolved."
                    null
                }
                match.symbol == null -> {
                    coverage += "$name: no indexed declaration covers that line in ${match.file}."
                    null
                }
                else -> Candidate(match.symbol, "Stack frame #${index + 1} · $name", Candidate.FRAME, index)
            }
        }
        return SourceResult(candidates, coverage)
    }
}
