/*
 * Tests the stages that turn stack frames, searches, pointed code and call links into evidence.
 * Each test writes real files into a TempDir and opens them with WorkspaceManager to get a
 * CodeIndex. It then feeds one stage and compares the candidates, picks or evidence that come
 * back, together with the coverage notes that explain what was left out. Sources produce
 * Candidates with a priority and an order, and EvidenceBudget merges and caps them into picks.
 * SourceReader turns picks into evidence text, and HistoryReader adds git blame entries for that
 * evidence.
 */
package com.altatix.investigator.evidence

import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.client.investigator.PointedCode
import com.altatix.client.response.SymbolResponse
import com.altatix.investigator.intake.FrameMatcher.Match
import com.altatix.investigator.intake.ReportFrame
import com.altatix.logindexer.StackFrame
import com.altatix.workspace.CodeIndex
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class EvidenceRulesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Ids take the form file:start:name, the same shape the tests pass to index.node and to
     * PointedCode.
     */
    private fun sym(name: String, file: String = "f.kt", start: Int = 1, end: Int = 1) =
        SymbolResponse("$file:$start:$name", name, "", file, start, end)

    /**
     * Each pick carries one reason and priority 2.
     */
    private fun picks(vararg symbols: SymbolResponse) = symbols.map { EvidenceBudget.Pick(it, listOf("why"), 2) }

    /** Writes the files and opens the folder. */
    private fun index(vararg files: Pair<String, String>): CodeIndex {
        files.forEach { (path, text) ->
            Files.createDirectories(dir.resolve(path).parent)
            Files.writeString(dir.resolve(path), text)
        }
        return WorkspaceManager().apply { open(dir) }.index
    }

    @Test
    fun `budget sorts by priority then order, merges one id with distinct reasons and counts the rest`() {
        val (x, y, z) = listOf(sym("x"), sym("y"), sym("z"))
        // With room for two symbols, x's three candidates merge into one pick with the best
        // priority, FRAME. Its duplicate "frame" reason appears once, and reasons follow priority
        // order, so "frame" comes before "near". Between the EXACT candidates, z (order 0) beats y
        // (order 1), so y is left out.
        val selection = EvidenceBudget(2).select(
            listOf(
                Candidate(x, "near", Candidate.NEIGHBOR),
                Candidate(y, "s1", Candidate.EXACT, 1),
                Candidate(x, "frame", Candidate.FRAME),
                Candidate(z, "s0", Candidate.EXACT, 0),
                Candidate(x, "frame", Candidate.EXACT, 2),
            ),
        )
        val picks = selection.picks.map { "${it.symbol.name} ${it.reasons} ${it.priority}" }
        assertEquals(listOf("x [frame, near] ${Candidate.FRAME}", "z [s0] ${Candidate.EXACT}"), picks)
        // omitted counts symbols, not candidates: 5 candidates name 3 symbols and 2 are picked,
        // leaving 1.
        assertEquals(1, selection.omitted)
    }

    @Test
    fun `frame source explains every frame it cannot use`() {
        fun frame(line: Int) = ReportFrame(0, "", StackFrame("C.kt", line, "C.kt"))
        val hit = sym("m", "C.kt", 1, 5)
        // Match fields are file, symbol and candidate count. Zero candidates means no local
        // source, 3 means the name is shared, and a file without a symbol means no declaration
        // covers the line. Only the last match is usable.
        val matches = listOf(Match(null, null, 0), Match(null, null, 3), Match("C.kt", null, 1), Match("C.kt", hit, 1))
        // omitted = 2 produces the leading note about unmatched frames. The one usable frame keeps
        // its index 3 as order, and its label numbers frames from one.
        val result = FrameSource(listOf(1, 2, 9, 3).map(::frame).zip(matches), omitted = 2).find()
        assertEquals(listOf(Candidate(hit, "Stack frame #4 · C.kt:3", Candidate.FRAME, 3)), result.candidates)
        assertEquals(
            listOf(
                "Only the first 4 stack frames were matched to local source (2 more were not); the complete trace remains in the report.",
                "C.kt:1: no local source (a library, generated code, or another repository).",
                "C.kt:2: 3 local files share that name; left unresolved.",
                "C.kt:9: no indexed declaration covers that line in C.kt.",
            ),
            result.coverage,
        )
    }

    @Test
    fun `search notes a query that fills 8 hits`() {
        // Nine functions, pay0 through pay8, all match "pay".
        val index = index("pay.kt" to (0..8).joinToString("") { "fun pay$it() {}\n" })
        // The repeated query yields one note. Only 8 hits are kept, with orders 0 to 7, and the
        // note says the query reached that cap.
        val full = SearchSource(index, Outlines(index), listOf("pay", "pay"), 2, "Search").find()
        assertEquals((0..7).toList(), full.candidates.map { it.order })
        assertEquals(
            listOf("Search 'pay': the best 8 matches were considered; narrower words would reach others."),
            full.coverage,
        )
    }

    @Test
    fun `pointed code takes a symbol whole, a folder by its leaves, and notes what it cannot find`() {
        val cart = "class Cart {\n    fun total() {\n    }\n}\n"
        val index = index("src/app/Cart.kt" to cart, "src/app/notes.txt" to "hi\n")
        val result = PointedSource(
            Outlines(index),
            index.files().map { it.path }.toSet(),
            listOf(
                PointedCode("src/app/Cart.kt", "Cart", "src/app/Cart.kt:1:Cart"),
                PointedCode("src/app/Cart.kt", "Cart.gone", "src/app/Cart.kt:9:gone"),
                PointedCode("src/app/notes.txt", "notes.txt"),
                PointedCode("src/app/", "app"),
                PointedCode("src/ap", "ap"),
            ),
        ).find()
        // name, priority, order
        val picked = result.candidates.map { "${it.symbol.name} ${it.priority} ${it.order}" }
        // The symbol id takes Cart whole at priority 0. The folder src/app/ expands to its leaf
        // declaration total at priority 3, and order runs over the candidates as they are emitted.
        assertEquals(listOf("Cart 0 0", "total 3 1"), picked)
        // A stale id, a file without declarations and a path that is only a prefix of a folder
        // each get one note.
        assertEquals(
            listOf(
                "@Cart.gone is no longer in the index of src/app/Cart.kt; reindex to have it read.",
                "@src/app/notes.txt has no declarations in the index; the model may read it with read_code.",
                "@src/ap is not a file or folder of the index.",
            ),
            result.coverage,
        )
    }

    @Test
    fun `neighbors follow at most 8 call links and note the rest`() {
        val calls = (0..8).joinToString(" ") { "a$it();" }
        // hub calls a0 through a8, which is nine call links.
        val index = index("hub.kt" to "fun hub() { $calls }\n" + (0..8).joinToString("") { "fun a$it() {}\n" })
        val result = NeighborSource(index, Outlines(index), listOf(index.node("hub.kt:1:hub")!!)).find()
        assertEquals(List(8) { "Called by hub" }, result.candidates.map { it.reason })
        assertEquals(
            listOf("hub: 8 of 9 call links were followed. Ask about the others by name to follow them."),
            result.coverage,
        )
    }

    @Test
    fun `source reader keeps whole declarations within 48 KiB each and 192 KiB in all`() {
        // 50 lines of 1023 bytes, then a 2-byte line: n lines read as 1024n - 1 bytes.
        val index = index("big.txt" to "x".repeat(1023).plus("\n").repeat(50) + "ok\n")
        val sizes = listOf("a" to 49, "b" to 48, "c" to 48, "d" to 48, "e" to 48, "f" to 2)
        val symbols = sizes.map { (name, lines) -> sym(name, "big.txt", 1, lines) } + sym("g", "big.txt", 51, 51)
        val ids = (1..9).map { "E$it" }.iterator()
        val read = SourceReader(index, index.files().associateBy { it.path }).read(picks(*symbols.toTypedArray()), ids)
        assertEquals(listOf("b", "c", "d", "e", "g"), read.evidence.map { it.label })
        assertTrue(read.coverage.single().startsWith("2 whole declarations were left out by the evidence size budget."))
    }

    @Test
    fun `a file changed since indexing is not read`() {
        val index = index("a.kt" to "fun a() {}\n", "b.kt" to "fun b() {}\n")
        // b.kt is rewritten after indexing, so both of its symbols are skipped and a single note
        // covers the file.
        Files.writeString(dir.resolve("b.kt"), "fun b() { changed() }\n")
        val read = SourceReader(index, index.files().associateBy { it.path })
            .read(picks(sym("b", "b.kt"), sym("a", "a.kt"), sym("b2", "b.kt")), listOf("E1").iterator())
        assertEquals(listOf("fun a() {}"), read.evidence.map { it.text })
        assertEquals(
            listOf("b.kt changed since indexing; its declarations were not read. Reindex and investigate again."),
            read.coverage,
        )
    }

    @Test
    fun `history blames committed lines only, needs a repository and gives way to a stop`() {
        val repo = Files.createDirectories(dir.resolve("repo"))
        Files.writeString(repo.resolve("a.kt"), "one\ntwo\nthree\n")
        val who = PersonIdent("Ada", "ada@example.com", Instant.parse("2024-03-05T10:00:00Z"), ZoneOffset.UTC)
        val sha = Git.init().setDirectory(repo.toFile()).call().use { git ->
            git.add().addFilepattern("a.kt").call()
            git.commit().setMessage("Fix total\n\nKeep it positive").setAuthor(who).setCommitter(who).call().name
        }
        // The first three lines are committed; the two appended lines are not.
        Files.writeString(repo.resolve("a.kt"), "one\ntwo\nthree\nfour\nfive\n")
        // Builds source evidence over lines start to 5 of a.kt.
        fun source(start: Int) = InvestigationEvidence("E$start", "source", "a", "", "a.kt", start, 5)
        val history = HistoryReader(repo).read(listOf(source(2), source(4)), listOf("H1", "H2").iterator())
        // The expected text holds the first 10 characters of the commit id, the author, the date
        // and the blamed lines, followed by the message subject and body.
        val text = "${sha.take(10)} · Ada · 2024-03-05 · lines 2-3\nFix total\nKeep it positive"
        assertEquals(listOf("H1 2-5 $text"), history.map { "${it.id} ${it.startLine}-${it.endLine} ${it.text}" })
        val plain = Files.createDirectories(dir.resolve("plain"))
        // A folder that is not a git repository yields no history.
        assertTrue(HistoryReader(plain).read(listOf(source(1)), listOf("H3").iterator()).isEmpty())
        // A stop interrupts the thread; the blame must throw InterruptedException for the run to end cancelled.
        Thread.currentThread().interrupt()
        try {
            assertThrows(InterruptedException::class.java) { HistoryReader(repo).read(listOf(source(2)), listOf("H4").iterator()) }
        } finally {
            // Clears the interrupt flag so later code on this thread is not interrupted.
            Thread.interrupted()
        }
    }
}
