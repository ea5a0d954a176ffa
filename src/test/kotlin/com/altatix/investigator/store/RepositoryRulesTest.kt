/*
 * Tests SqliteInvestigationRepository on a fresh database file per test. It saves cases, pages
 * summaries, reads a case back, changes its review through a function, and deletes. Every call is
 * scoped by root path, so a case under one root is invisible under another. The review is kept
 * apart from the saved case: save ignores the case's own review, review writes it, and delete
 * removes both. Summaries take status, decided count and rank from the stored review, and title
 * and suspect count from the analysis.
 */
package com.altatix.investigator.store

import com.altatix.client.investigator.CaseRank
import com.altatix.client.investigator.CaseReview
import com.altatix.client.investigator.Investigation
import com.altatix.client.investigator.InvestigationAnalysis
import com.altatix.client.investigator.InvestigationHypothesis
import com.altatix.client.investigator.InvestigationScene
import com.altatix.client.investigator.SuspectReview
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RepositoryRulesTest {

    @TempDir
    lateinit var tempDir: Path

    private lateinit var repo: SqliteInvestigationRepository

    @BeforeEach
    fun open() {
        // Each test opens its own database file in the temp folder, and close releases it after
        // the test.
        repo = SqliteInvestigationRepository(tempDir.resolve("investigations.db"))
    }

    @AfterEach
    fun close() = repo.close()

    /**
     * Two hypotheses give every summary two suspects.
     */
    private fun case(id: String, root: String = "/a", createdAt: Long = 1) = Investigation(
        id, root, createdAt, deployment = "", model = "m",
        analysis = InvestigationAnalysis(title = "t", hypotheses = listOf(InvestigationHypothesis(standing = "leading"), InvestigationHypothesis())),
        evidence = emptyList(), coverage = emptyList(), scene = InvestigationScene(),
    )

    @Test
    fun `list pages 30 newest first, ties by id, only this root`() {
        repo.save(case("other", "/b", 100))
        // Saved in descending id order, so ties must be broken by id, not insertion.
        val cases = (29 downTo 0).map { case("c%02d".format(it), createdAt = it / 2L) }
        cases.forEach(repo::save)
        // Page 0 holds all 30 cases of /a, newest first with ties by ascending id; the case under
        // /b is left out.
        val full = repo.list("/a", 0)
        val expected = cases.sortedWith(compareByDescending<Investigation> { it.createdAt }.thenBy { it.id }).map { it.id }
        assertEquals(expected, full.investigations.map { it.id })
        assertFalse(full.hasMore)
        val summary = full.investigations.first()
        // A fresh case lists as open, with 2 suspects, 0 decided and no rank.
        assertEquals(listOf("t", "open", 2, 0, null), listOf(summary.title, summary.status, summary.suspects, summary.decided, summary.rank))

        // A 31st case with the oldest time pushes past 30, so it alone forms page 1.
        repo.save(case("c30", createdAt = -1))
        assertTrue(repo.list("/a", 0).hasMore)
        val second = repo.list("/a", 1)
        assertEquals(listOf("c30"), second.investigations.map { it.id })
        assertFalse(second.hasMore)
    }

    @Test
    fun `get reads a case back whole for its root only, with the saved review blanked`() {
        val saved = case("x").copy(review = CaseReview(note = "kept?", streak = 3))
        repo.save(saved)
        // Apart from the review, which comes back as a default CaseReview, the case comes back
        // equal to what was saved.
        assertEquals(saved.copy(review = CaseReview()), repo.get("/a", "x"))
        assertNull(repo.get("/b", "x"))
        assertNull(repo.get("/a", "y"))
    }

    @Test
    fun `review upserts the changed review and the list shows its status, decided and rank`() {
        repo.save(case("x"))
        val rank = CaseRank("Kage", "影", "v", 1, 1, 0, 2, 0, 0, 2)
        // The change function gets the stored case with its current review, and its result is
        // stored and returned.
        val first = repo.review("/a", "x") {
            assertEquals(CaseReview(), it.review)
            assertEquals("t", it.analysis.title)
            CaseReview(suspects = mapOf(0 to SuspectReview(verdict = "confirmed"), 1 to SuspectReview(read = true)), updatedAt = 5)
        }
        val second = repo.review("/a", "x") {
            assertEquals(first, it.review)
            it.review.copy(suspects = it.review.suspects + (1 to SuspectReview(verdict = "ruled_out")), status = "closed", rank = rank)
        }
        assertEquals(second, repo.get("/a", "x")!!.review)
        val summary = repo.list("/a", 0).investigations.single()
        // Decided counts the suspects with a verdict, here 0 and 1, and the rank shows by its
        // name.
        assertEquals(listOf("closed", 2, "Kage"), listOf(summary.status, summary.decided, summary.rank))

        // Another root's or a missing id gives null without running the change.
        assertNull(repo.review("/b", "x") { fail("not called") })
        assertNull(repo.review("/a", "y") { fail("not called") })
        assertEquals(second, repo.get("/a", "x")!!.review)
    }

    @Test
    fun `delete removes the case and its review, only under its root`() {
        repo.save(case("x"))
        repo.review("/a", "x") { CaseReview(note = "n") }
        // Deleting under another root or with a missing id returns false and leaves the case and
        // its review in place.
        assertFalse(repo.delete("/b", "x"))
        assertFalse(repo.delete("/a", "y"))
        assertEquals("n", repo.get("/a", "x")!!.review.note)
        assertTrue(repo.delete("/a", "x"))
        assertNull(repo.get("/a", "x"))
        assertTrue(repo.list("/a", 0).investigations.isEmpty())
        // A case saved again under the same id starts with no review.
        repo.save(case("x"))
        assertEquals(CaseReview(), repo.get("/a", "x")!!.review)
    }
}
