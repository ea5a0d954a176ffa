/*
 * Tests CaseReviews, which folds a user's actions on an analysis into a new CaseReview, and
 * CaseRanks, which grades a review. Each call takes the current review, the analysis whose
 * hypotheses are the suspects by index, and a time written to updatedAt. An unknown index, way or
 * verdict fails with status 400, and text over the length limit fails with 413. verdict sets a
 * per-suspect finish from the looks taken and the standing, and moves streak and best. Once every
 * hypothesis is decided and one is confirmed, the case closes with a rank.
 */
package com.altatix.investigator.review

import com.altatix.client.investigator.CaseRank
import com.altatix.client.investigator.CaseReview
import com.altatix.client.investigator.CheckOutcome
import com.altatix.client.investigator.InvestigationAnalysis
import com.altatix.client.investigator.InvestigationCheck
import com.altatix.client.investigator.InvestigationHypothesis
import com.altatix.client.investigator.SuspectReview
import com.altatix.investigator.InvestigationException
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ReviewRulesTest {

    /**
     * One hypothesis per standing and one check covering suspects 0 and 5; with fewer than six
     * standings, 5 is out of range.
     */
    private fun analysis(vararg standings: String) = InvestigationAnalysis(
        hypotheses = standings.map { InvestigationHypothesis(standing = it) },
        checks = listOf(InvestigationCheck(hypotheses = listOf(0, 5))),
    )

    private fun status(block: () -> Unit) = assertThrows(InvestigationException::class.java, block).status

    @Test
    fun `engage rejects unknown ways and suspects and ignores a repeated look`() {
        val a = analysis("leading", "possible")
        // "stare" is no known way, and index 2 is past the two hypotheses.
        assertEquals(400, status { CaseReviews.engage(CaseReview(), a, 0, "stare", 1) })
        assertEquals(400, status { CaseReviews.engage(CaseReview(), a, 2, "read", 1) })
        val read = CaseReviews.engage(CaseReview(), a, 0, "read", 1)
        assertEquals(SuspectReview(read = true), read.suspects[0])
        assertEquals(1, read.updatedAt)
        // A look already taken returns the very same review, so updatedAt stays at 1.
        assertSame(read, CaseReviews.engage(read, a, 0, "read", 2))
        val all = CaseReviews.engage(CaseReviews.engage(read, a, 0, "check", 3), a, 0, "voice", 4)
        assertEquals(SuspectReview(read = true, checked = true, voiced = true), all.suspects[0])
        assertEquals(4, all.updatedAt)
    }

    /**
     * Applies each way at time 1, confirms suspect 0 at time 2 and returns the finish that verdict
     * computed.
     */
    private fun finish(standing: String, note: String, vararg ways: String): String? {
        val a = analysis(standing)
        val looked = ways.fold(CaseReview()) { r, w -> CaseReviews.engage(r, a, 0, w, 1) }
        return CaseReviews.verdict(looked, a, 0, "confirmed", note, 2).suspects[0]!!.finish
    }

    @Test
    fun `verdict finish weighs the looks against the standing hp and a note counts as voicing`() {
        // An unlikely suspect needs one look, a possible one needs read and check, and a leading
        // one also needs voicing; a blank note does not voice.
        assertEquals("blind", finish("unlikely", "  "))
        assertEquals("clean", finish("unlikely", "", "read"))
        assertEquals("strike", finish("possible", "", "check"))
        assertEquals("clean", finish("possible", "", "read", "check"))
        assertEquals("strike", finish("leading", "", "read", "check"))
        assertEquals("clean", finish("leading", "why", "read", "check"))
    }

    @Test
    fun `verdict moves the streak, clears on null and rejects bad input`() {
        val a = analysis("unlikely", "unlikely")
        val first = CaseReviews.verdict(CaseReviews.engage(CaseReview(), a, 0, "read", 1), a, 0, "confirmed", "", 2)
        // A clean finish raises the streak by one, and best follows it.
        assertEquals(1 to 1, first.streak to first.best)
        // Deciding the same suspect again still adds one.
        val again = CaseReviews.verdict(first, a, 0, "ruled_out", "  why ", 3)
        assertEquals(2 to 2, again.streak to again.best)
        // The note is trimmed and, being non-blank, sets voiced, so read plus voice gives a clean
        // finish on an unlikely suspect.
        assertEquals(SuspectReview(read = true, voiced = true, verdict = "ruled_out", note = "why", finish = "clean", at = 3), again.suspects[0])
        val blind = CaseReviews.verdict(again, a, 1, "needs_evidence", "", 4)
        // Deciding suspect 1 with no looks is blind: the streak resets to 0 while best keeps 2.
        assertEquals(0 to 2, blind.streak to blind.best)
        val cleared = CaseReviews.verdict(blind, a, 0, null, "", 5)
        // Clearing removes verdict, finish and time but keeps the looks and the note, and leaves
        // streak and best alone.
        assertEquals(SuspectReview(read = true, voiced = true, note = "why"), cleared.suspects[0])
        assertEquals(0 to 2, cleared.streak to cleared.best)
        assertEquals(5, cleared.updatedAt)

        assertEquals(400, status { CaseReviews.verdict(CaseReview(), a, 2, "confirmed", "", 1) })
        assertEquals(400, status { CaseReviews.verdict(CaseReview(), a, 0, "maybe", "", 1) })
        // Measured before trimming.
        assertEquals(413, status { CaseReviews.verdict(CaseReview(), a, 0, "confirmed", "x".repeat(4000) + " ", 1) })
        assertEquals("x".repeat(4000), CaseReviews.verdict(CaseReview(), a, 0, "confirmed", "x".repeat(4000), 1).suspects[0]!!.note)
    }

    @Test
    fun `check marks covered suspects, keeps flags when undone and replaces its outcome`() {
        val a = analysis("leading", "possible")
        // The analysis has one check, so check index 1 is unknown.
        assertEquals(400, status { CaseReviews.check(CaseReview(), a, 1, true, "", 1) })
        assertEquals(413, status { CaseReviews.check(CaseReview(), a, 0, true, "x".repeat(4001), 1) })
        // The check covers suspects 0 and 5; 5 is out of range and dropped.
        val done = CaseReviews.check(CaseReview(), a, 0, true, " seen ", 1)
        assertEquals(mapOf(0 to SuspectReview(checked = true)), done.suspects)
        assertEquals(mapOf(0 to CheckOutcome(true, "seen")), done.checks)
        // Undoing the check replaces its outcome but leaves the suspect's checked flag set.
        val undone = CaseReviews.check(done, a, 0, false, "", 2)
        assertEquals(mapOf(0 to SuspectReview(checked = true)), undone.suspects)
        assertEquals(mapOf(0 to CheckOutcome(false, "")), undone.checks)
        assertEquals(2, undone.updatedAt)
    }

    @Test
    fun `note is trimmed and bounded`() {
        val noted = CaseReviews.note(CaseReview(), analysis("leading"), "  seen  ", 7)
        assertEquals("seen", noted.note)
        assertEquals(7, noted.updatedAt)
        assertEquals(413, status { CaseReviews.note(CaseReview(), analysis("leading"), "x".repeat(4001), 1) })
    }

    @Test
    fun `settle closes only when every hypothesis has a verdict and one is confirmed`() {
        val a = analysis("unlikely", "unlikely")
        val one = CaseReviews.verdict(CaseReview(), a, 0, "confirmed", "why", 1)
        assertEquals("open", one.status)
        assertNull(one.rank)
        val closed = CaseReviews.verdict(one, a, 1, "ruled_out", "why", 2)
        assertEquals("closed", closed.status)
        // Both suspects decided with one confirmed closes the case, and this clean pair of
        // finishes ranks Kage.
        assertEquals("Kage", closed.rank?.name)
        val reopened = CaseReviews.verdict(closed, a, 0, null, "", 3)
        assertEquals("open", reopened.status)
        assertNull(reopened.rank)
        // Every suspect decided but none confirmed stays open, and so does an analysis with no
        // hypotheses.
        val none = CaseReview(suspects = mapOf(0 to SuspectReview(verdict = "ruled_out"), 1 to SuspectReview(verdict = "needs_evidence")))
        assertEquals("open", CaseReviews.settle(none, a, 1).status)
        assertEquals("open", CaseReviews.settle(CaseReview(), InvestigationAnalysis(), 1).status)
    }

    private fun s(finish: String, verdict: String = "confirmed", note: String = "n") =
        SuspectReview(verdict = verdict, note = note, finish = finish)

    /**
     * Suspects take indices from 0 in order and extra entries sit at their own keys; best is fixed
     * at 4, and every hypothesis is possible.
     */
    private fun rank(suspects: List<SuspectReview>, extra: Map<Int, SuspectReview> = emptyMap()): CaseRank =
        CaseRanks.rank(
            CaseReview(suspects = suspects.withIndex().associate { it.index to it.value } + extra, best = 4),
            analysis(*Array(suspects.size) { "possible" }),
        )

    private fun of(n: Int, finish: String) = List(n) { s(finish) }

    @Test
    fun `ranks fall from Kage to Genin at their thresholds`() {
        // With ten suspects, 7 clean and 3 strike reach Kage, while 6 clean and 4 strike fall to
        // Jōnin.
        assertEquals("Kage", rank(of(7, "clean") + of(3, "strike")).name)
        assertEquals("Jōnin", rank(of(6, "clean") + of(4, "strike")).name)
        // One silent clear keeps an otherwise Kage case at Jōnin, with its own line.
        val silent = rank(of(9, "clean") + s("clean", "ruled_out", " "))
        assertEquals("Jōnin", silent.name)
        assertTrue(silent.verdict.contains("without a word"))
        val tenth = rank(of(9, "clean") + of(1, "blind"))
        assertEquals("Jōnin", tenth.name)
        assertFalse(tenth.verdict.contains("without a word"))
        // Two blind finishes among ten drop to Chūnin, as do four; five clean with four blind
        // among nine drop to Genin.
        assertEquals("Chūnin", rank(of(8, "clean") + of(2, "blind")).name)
        assertEquals("Chūnin", rank(of(6, "clean") + of(4, "blind")).name)
        assertEquals("Genin", rank(of(5, "clean") + of(4, "blind")).name)
        // With no finishes every ratio is 0.
        assertEquals("Jōnin", rank(listOf(SuspectReview(read = true))).name)
    }

    @Test
    fun `rank counts only suspects inside the hypotheses`() {
        val suspects = listOf(s("clean"), s("strike", "ruled_out", ""), s("blind", "needs_evidence"), s("clean", "ruled_out"))
        val r = rank(suspects, mapOf(9 to s("blind", "ruled_out", "")))
        // The blind entry at index 9 lies outside the four hypotheses, so the counts come from
        // indices 0 to 3 alone.
        assertEquals(CaseRank("Chūnin", "中忍", r.verdict, 1, 2, 1, 2, 1, 1, 4), r)
    }
}
