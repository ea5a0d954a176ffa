package com.altatix.investigator.evidence

import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.client.investigator.PointedCode
import com.altatix.client.response.IndexedFileResponse
import com.altatix.investigator.InvestigationLimits
import com.altatix.investigator.intake.SceneReader
import com.altatix.workspace.CodeIndex
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/**
 * The whole research pass in one place: runs the sources concurrently, budgets the
 * declarations, reads them, adds their history, and leaves a coverage note for every
 * boundary it hit.
 */
class EvidenceGatherer(private val index: CodeIndex, private val root: Path?) {

    data class Gathered(val evidence: List<InvestigationEvidence>, val coverage: List<String>)

    suspend fun gather(
        scene: SceneReader.Read,
        outlines: Outlines,
        planned: List<String>,
        pointed: List<PointedCode> = emptyList(),
        firstId: Int = 1,
        onFound: (String) -> Unit = {},
    ): Gathered = coroutineScope {
        // Symbols the report itself names; the planned searches skip them.
        val exact = scene.signals.exactSearches(InvestigationLimits.MAX_QUERIES)
        // Indexed, non-skipped paths, needed only when the report points at code.
        val pointedPaths =
            if (pointed.isEmpty()) emptySet()
            else io { index.files().filter { it.skipped == null }.map { it.path }.toSet() }
        val sources =
            listOf(
                PointedSource(outlines, pointedPaths, pointed),
                FrameSource(scene.matches, scene.scene.omittedFrameCount),
                SearchSource(index, outlines, exact, Candidate.EXACT, "Report names"),
                SearchSource(index, outlines, planned.filter { it !in exact }, Candidate.PLANNED, "Search"),
            )
        // Each source runs on the IO pool at the same time. If one throws, coroutineScope cancels
        // the others and gather fails. Results keep the order of the sources list, so coverage
        // notes follow that order.
        val first = sources.map { source -> async { io { source.find() } } }.awaitAll()
        val found = first.flatMap(SourceResult::candidates)
        // Counts distinct ids, so a declaration matched by several sources counts once.
        onFound("${found.map { it.symbol.id }.distinct().size} declarations matched the report")
        // First pass: the budgeted picks seed the neighbour expansion.
        val seeds = EvidenceBudget().select(found).picks.map { it.symbol }
        val neighbors = io { NeighborSource(index, outlines, seeds).find() }
        // Second pass: select the final evidence across the found declarations and their neighbours together.
        val selection = EvidenceBudget().select(found + neighbors.candidates)
        // One shared iterator, so history ids continue after the ones the source reader drew and
        // never repeat.
        val ids = generateSequence(firstId) { it + 1 }.map { "E$it" }.iterator()
        val readable = io { index.files().filter { it.skipped == null }.associateBy(IndexedFileResponse::path) }
        val read = io { SourceReader(index, readable).read(selection.picks, ids) }
        // History needs a repository root and covers only the first three read declarations.
        val history = root?.let { repo ->
            io { HistoryReader(repo).read(read.evidence.take(InvestigationLimits.MAX_HISTORY), ids) }
        } ?: emptyList()
        // The final distinct drops repeated notes and keeps first occurrences in order.
        Gathered(read.evidence + history, buildList {
            first.forEach { addAll(it.coverage) }
            addAll(neighbors.coverage)
            if (selection.omitted > 0) add(
                "${selection.omitted} more related declarations were not gathered " +
                    "(at most 24); the model may read them with its tools."
            )
            addAll(read.coverage)
            if (read.evidence.isEmpty()) add(
                "No source declarations were gathered from the report. " +
                    "Any explanation rests on what the model reads itself, or on the report alone."
            )
        }.distinct())
    }

    /**
     * Blocking index and file calls run on the IO pool and are interrupted when the coroutine is
     * cancelled.
     */
    private suspend inline fun <T> io(crossinline block: () -> T): T =
        runInterruptible(Dispatchers.IO) { block() }
}
