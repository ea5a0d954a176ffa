/*
 * Turns evidence items that point at a file line range into "history" evidence built from git
 * blame of those lines. `read` opens the shared repository once and closes it after the whole
 * batch. It blames each source's range, keeps only entries that have a sha, and renders them
 * through `text`, which uses `ranges` to compress line numbers. One id is drawn from `ids` per
 * item produced, and sources without usable blame draw none.
 */
package com.altatix.investigator.evidence

import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.git.GitBlame
import com.altatix.git.GitRepository
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset

/** Who last changed the lines behind the given evidence (git blame). */
class HistoryReader(
    private val root: Path,
) {
    fun read(
        sources: List<InvestigationEvidence>,
        ids: Iterator<String>,
    ): List<InvestigationEvidence> {
        if (sources.isEmpty()) return emptyList()
        // Any failure opening the repository gives no history rather than an error.
        val repository = runCatching { GitRepository.shared(root) }.getOrNull() ?: return emptyList()
        return repository.use { repo ->
            sources.mapNotNull { source ->
                val file = source.file ?: return@mapNotNull null
                val start = source.startLine ?: return@mapNotNull null
                val end = source.endLine ?: return@mapNotNull null
                // Entries without a sha are dropped here, and `text` depends on that filter.
                val blamed = repo.blame(file, start, end)?.filter { it.sha != null }
                // A source with no remaining entries yields nothing and leaves `ids` unadvanced.
                if (blamed.isNullOrEmpty()) {
                    return@mapNotNull null
                }
                InvestigationEvidence(
                    id = ids.next(),
                    kind = HISTORY,
                    label = "History of ${source.label}",
                    text = text(blamed),
                    file = file,
                    startLine = source.startLine,
                    endLine = source.endLine,
                    why = "Who last changed ${source.id}'s lines (git blame)",
                )
            }
        }
    }

    private fun text(blamed: List<GitBlame>): String =
        blamed.joinToString("\n\n") { blame ->
            val date = blame.time?.let { Instant.ofEpochMilli(it).atOffset(ZoneOffset.UTC).toLocalDate().toString() } ?: "unknown date"
            buildString {
                // The `!!` holds only because `read` filtered out null shas.
                append(blame.sha!!.take(10)).append(" · ").append(blame.author ?: "unknown author")
                append(" · ").append(date).append(" · lines ").append(ranges(blame.lines)).append('\n')
                append(blame.subject)
                if (blame.body.isNotBlank()) {
                    append("\n").append(blame.body)
                }
            }
        }

    /**
     * Collapses runs of consecutive numbers and relies on the input being in ascending order. For
     * example, [3,4,5,8] gives "3-5, 8" and [] gives "-".
     */
    private fun ranges(lines: List<Int>): String {
        if (lines.isEmpty()) return "-"
        val parts = mutableListOf<String>()
        var start: Int = lines.first()
        var end: Int = start
        for (line in lines.drop(1)) {
            // A number that is not exactly end+1, including a duplicate, closes the current run.
            if (line == end + 1) {
                end = line
                continue
            }
            parts += if (start == end) "$start" else "$start-$end"
            start = line
            end = line
        }
        // Flushes the last run, which the loop never emits itself.
        parts += if (start == end) "$start" else "$start-$end"
        return parts.joinToString(", ")
    }

    companion object {
        const val HISTORY = "history"
    }
}
