/*
 * Applies the reviewer's actions to an immutable CaseReview. Each public operation validates its
 * input, throwing InvestigationException with an HTTP-style code, then builds a changed copy and
 * passes it through settle. Settle recomputes the open or closed status, the rank and updatedAt.
 * Ways of looking set per-suspect flags. Verdict grades a finish by comparing how many flags are
 * set with the points for the suspect's standing, and it tracks the streak of verdicts that were
 * not blind.
 */
package com.altatix.investigator.review

import com.altatix.client.investigator.CaseReview
import com.altatix.client.investigator.CheckOutcome
import com.altatix.client.investigator.InvestigationAnalysis
import com.altatix.client.investigator.SuspectReview
import com.altatix.investigator.InvestigationException
import com.altatix.investigator.InvestigationLimits

/**
 * Turns what the reviewer does into damage against the suspect's endurance.
 */
object CaseReviews {

    /**
     * Each way sets one of the read, checked or voiced flags that hits counts.
     */
    const val READ: String = "read"
    const val CHECK: String = "check"
    const val VOICE: String = "voice"
    val WAYS: Set<String> = setOf(READ, CHECK, VOICE)

    /**
     * Finishes are graded by verdict; CaseRanks counts the clean and blind ones.
     */
    const val CLEAN: String = "clean"
    const val STRIKE: String = "strike"
    const val BLIND: String = "blind"

    /** How many ways of looking a suspect of this standing needs for a clean finish. */
    fun hp(standing: String): Int = when (standing) {
        "leading" -> 3
        "unlikely" -> 1
        else -> 2
    }

    fun hits(s: SuspectReview): Int =
        listOf(s.read, s.checked, s.voiced).count { it }

    fun engage(
        review: CaseReview,
        analysis: InvestigationAnalysis,
        suspect: Int,
        way: String,
        now: Long,
    ): CaseReview {
        suspect(analysis, suspect)
        if (way !in WAYS) throw InvestigationException(400, "Unknown way of looking: $way.")
        val current = review.suspects[suspect] ?: SuspectReview()
        val next = when (way) {
            READ -> current.copy(read = true)
            CHECK -> current.copy(checked = true)
            else -> current.copy(voiced = true)
        }
        // Repeating a way already taken returns the same review without settling, so updatedAt
        // does not move.
        if (next == current) return review
        return settle(review.copy(suspects = review.suspects + (suspect to next)), analysis, now)
    }

    fun verdict(
        review: CaseReview,
        analysis: InvestigationAnalysis,
        suspect: Int,
        verdict: String?,
        note: String,
        now: Long,
    ): CaseReview {
        suspect(analysis, suspect)
        // A null verdict is allowed and means clearing the suspect's verdict.
        if (verdict != null && verdict !in CaseReview.VERDICTS) {
            throw InvestigationException(400, "A verdict is confirmed, ruled_out or needs_evidence.")
        }
        note(note)
        val current = review.suspects[suspect] ?: SuspectReview()
        // Clearing a verdict also clears its finish and time.
        if (verdict == null) {
            // The look flags stay set, and streak and best are left as they were.
            return settle(
                review.copy(suspects = review.suspects + (suspect to current.copy(verdict = null, finish = null, at = null))),
                analysis,
                now,
            )
        }
        // Speaking is itself a way of looking.
        val engaged = current.copy(voiced = current.voiced || note.isNotBlank())
        val hits = hits(engaged)
        val finish = when {
            hits == 0 -> BLIND
            // For a leading suspect (3 points), read and checked plus a non-blank note gives
            // clean, while read alone gives strike. For an unlikely suspect any single look is
            // clean. No look at all is blind.
            hits >= hp(analysis.hypotheses[suspect].standing) -> CLEAN
            else -> STRIKE
        }
        // Each verdict that is not blind extends the streak, including a repeat verdict on the
        // same suspect. A blind one resets it to 0, while best keeps the highest value reached.
        val streak = if (finish == BLIND) 0 else review.streak + 1
        val decided = engaged.copy(verdict = verdict, note = note.trim(), finish = finish, at = now)
        return settle(
            review.copy(
                suspects = review.suspects + (suspect to decided),
                streak = streak,
                best = maxOf(review.best, streak),
            ),
            analysis,
            now,
        )
    }

    fun check(
        review: CaseReview,
        analysis: InvestigationAnalysis,
        check: Int,
        done: Boolean,
        observed: String,
        now: Long,
    ): CaseReview {
        if (check !in analysis.checks.indices) throw InvestigationException(400, "That check is not in this investigation.")
        note(observed)
        // A done check marks each suspect it covers as checked.
        val suspects =
            if (done) {
                // Only in-range suspect ids are updated; an undone check leaves earlier checked
                // flags set.
                analysis.checks[check].hypotheses
                    .filter { it in analysis.hypotheses.indices }
                    .associateWith { id -> (review.suspects[id] ?: SuspectReview()).copy(checked = true) }
            } else {
                emptyMap()
            }
        // The outcome is recorded whether or not the check is done, replacing any earlier outcome
        // for the same check.
        val checks = review.checks + (check to CheckOutcome(done = done, observed = observed.trim()))
        return settle(
            review.copy(suspects = review.suspects + suspects, checks = checks),
            analysis,
            now,
        )
    }

    fun note(
        review: CaseReview,
        analysis: InvestigationAnalysis,
        note: String,
        now: Long,
    ): CaseReview {
        note(note)
        return settle(review.copy(note = note.trim()), analysis, now)
    }

    fun settle(
        review: CaseReview,
        analysis: InvestigationAnalysis,
        now: Long,
    ): CaseReview {
        val verdicts = analysis.hypotheses.indices.map { review.suspects[it]?.verdict }
        // Closing needs a verdict on every hypothesis and at least one confirmed. Confirmed,
        // ruled_out, ruled_out closes; three ruled_out stays open; no hypotheses stays open.
        val closed = verdicts.isNotEmpty() && verdicts.all { it != null } && verdicts.contains("confirmed")
        // The rank exists only while the case is closed, so clearing a verdict reopens the case
        // and drops the rank.
        return review.copy(
            status = if (closed) "closed" else "open",
            rank = if (closed) CaseRanks.rank(review, analysis) else null,
            updatedAt = now,
        )
    }

    private fun suspect(
        analysis: InvestigationAnalysis,
        index: Int,
    ) {
        if (index !in analysis.hypotheses.indices) {
            throw InvestigationException(400, "That suspect is not in this investigation.")
        }
    }

    private fun note(text: String) {
        // Checked on the untrimmed text, so surrounding whitespace counts toward the limit.
        if (text.length > InvestigationLimits.MAX_NOTE_CHARS) throw InvestigationException(413, "Notes are at most 4000 characters.")
    }
}
