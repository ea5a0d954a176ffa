package com.altatix.investigator.reasoning

import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.client.response.CodeLocation
import com.altatix.investigator.evidence.Hashes
import com.altatix.workspace.CodeIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Turns the model's tool reads into numbered evidence (`E4`,...).[gathered] is the published
 * evidence; a slice the model reads that isn't in it gets a fresh `E{n}` hashed from the
 * read bytes, cached per slice.
 */
class EvidenceLedger(
    private val index: CodeIndex,
    private val gathered: List<InvestigationEvidence>,
) {
    private val lock = Mutex()
    private val read = LinkedHashMap<String, InvestigationEvidence>() // "file:start-end" -> read
    private var next: Int

    init {
        // Ids that aren't "E" plus a number are skipped, so fresh ids start one past the highest
        // numeric one: E3 and E7 give E8, and no numeric ids give E1.
        val ids = gathered.mapNotNull { it.id.removePrefix("E").toIntOrNull() }
        next = (ids.maxOrNull() ?: 0) + 1
    }

    /**
     * Resolves [locations] the model read into `(evidenceId, location)` pairs, in order.
     * Pairs collapse by id, the first one winning.
     */
    suspend fun record(
        tool: String,
        what: String,
        locations: List<CodeLocation>,
    ): List<Pair<String, CodeLocation>> =
        locations
            .mapNotNull { loc -> id(tool, what, loc)?.let { it to loc } }
            .distinctBy { (id, _) -> id }

    /**
     * The id for [at]: the published id when it covers the slice, otherwise a fresh read-evidence id (memoized);
     * null when the file can't be read or the slice is out of range.
     */
    private suspend fun id(tool: String, what: String, at: CodeLocation): String? {
        // A missing start or end counts as 0, so published evidence with no endLine never covers a
        // slice whose lines start at 1.
        gathered.firstOrNull { it.file == at.file && (it.startLine ?: 0) <= at.startLine && (it.endLine ?: 0) >= at.endLine }?.let { return it.id }
        val key = "${at.file}:${at.startLine}-${at.endLine}"
        // The lock is not held during the file read below, so a cache hit here skips the I/O.
        lock.withLock { read[key]?.let { return it.id } }

        val raw = runInterruptible(Dispatchers.IO) { runCatching { index.file(at.file) }.getOrNull() } ?: return null
        val lines = raw.toString(Charsets.UTF_8).lines()
        // Lines are 1-based and inclusive: start 3, end 5 takes subList(2, 5), which is three
        // lines.
        if (at.startLine < 1 || at.endLine > lines.size || at.endLine < at.startLine) return null
        val siteText = lines.subList(at.startLine - 1, at.endLine).joinToString("\n")

        // getOrPut checks again because another caller may have stored this slice during the read.
        // Only the stored entry uses up a number, so ids stay gapless.
        return lock.withLock {
            read.getOrPut(key) {
                val evidence = InvestigationEvidence(
                    id = "E$next",
                    kind = READ,
                    label = at.label?.takeIf(String::isNotBlank) ?: key,
                    text = siteText,
                    file = at.file,
                    startLine = at.startLine,
                    endLine = at.endLine,
                    hash = Hashes.sha256(raw),
                    why = "Read by the model: $tool $what".trim(),
                )
                next++
                evidence
            }.id
        }
    }

    suspend fun items(): List<InvestigationEvidence> = lock.withLock { read.values.toList() }

    companion object { const val READ = "read" }
}
