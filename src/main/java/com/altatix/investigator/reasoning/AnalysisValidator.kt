package com.altatix.investigator.reasoning

import com.altatix.client.investigator.InvestigationAnalysis
import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.client.investigator.InvestigationFix
import com.altatix.client.investigator.InvestigationFixChange
import com.altatix.client.investigator.InvestigationRootCause

/**
 * Checks what the assistant returned against the evidence it may cite: normalises ids on every reference, lists problems
 * the model could be asked to correct, drops claims the evidence does not support, and computes cited locations from the
 * supplied text.
 *
 * Constructed with the available evidence, so every check is a containment test against known text.
 */
class AnalysisValidator(evidence: List<InvestigationEvidence>) {

    /**
     * With duplicate ids, the last piece of evidence wins.
     */
    private val byId = evidence.associateBy { it.id }

    /**
     * Normalises ids and vocabulary and locates a fix's edits in the source it cites. The line comes from the text, not the
     * model: where the removed text sits in the cited evidence, offset by the evidence's start line. When the text cannot be
     * found, the file is still set and the line left unknown.
     */
    fun normalize(analysis: InvestigationAnalysis): InvestigationAnalysis {
        // Ids are trimmed and upper-cased so later lookups tolerate spacing and case differences.
        val cause = analysis.rootCause?.let { it.copy(evidence = it.evidence.ids()) }
        val fix = analysis.fix?.let {
            val changes = it.changes.map { change ->
                locate(change.copy(
                    evidence = change.evidence.trim().uppercase(),
                    // Strips "<n> | " line-number prefixes copied along with the quoted text.
                    before = unnumber(change.before),
                    after = unnumber(change.after),
                ))
            }
            it.copy(changes = changes)
        }
        return analysis.copy(
            title = analysis.title.trim(),
            steps = analysis.steps.map { it.copy(
                evidence = it.evidence.ids(),
                // Tolerates wrong case and stray spaces around an otherwise valid value.
                kind = it.kind.trim().lowercase(),
            ) },
            hypotheses = analysis.hypotheses.map { it.copy(
                evidence = it.evidence.ids(),
                standing = it.standing.trim().lowercase(),
            ) },
            rootCause = cause,
            fix = fix,
        )
    }

    /**
     * Fatal problems make the answer unusable. Minor ones are repaired by sanitize and only worth
     * asking the model to correct.
     */
    fun problems(analysis: InvestigationAnalysis): Problems {
        val fatal = mutableListOf<String>()
        val minor = mutableListOf<String>()
        if (analysis.title.isBlank() || analysis.title.length > 200) fatal += "title must be present and at most 200 characters."
        if (analysis.summary.isBlank()) fatal += "summary is required."
        if (analysis.steps.size > 12 || analysis.hypotheses.size > 6 || analysis.checks.size > 12 ||
            analysis.recovery.size > 8 || analysis.unknowns.size > 20
        ) fatal += "At most 12 steps, 6 hypotheses, 12 checks, 8 recovery actions and 20 unknowns."

        analysis.steps.forEachIndexed { index, step ->
            val at = "steps[$index]"
            if (step.title.isBlank() || step.explanation.isBlank()) fatal += "$at needs a title and an explanation."
            problemsRefs(fatal, minor, at, step.evidence)
            if (step.kind !in STEP_KINDS) minor += "$at.kind must be one of ${STEP_KINDS.joinToString()}."
            // Every cited line must fall inside at least one piece of source evidence the step cites.
            if (step.lines.any { line -> step.evidence.none { inside(it, line) } }) {
                minor += "$at.lines must be file line numbers inside the source evidence it cites."
            }
        }
        analysis.hypotheses.forEachIndexed { index, hypothesis ->
            val at = "hypotheses[$index]"
            if (hypothesis.title.isBlank() || hypothesis.reasoning.isBlank() || hypothesis.test.isBlank()) {
                fatal += "$at needs a title, reasoning and a test."
            }
            problemsRefs(fatal, minor, at, hypothesis.evidence)
            if (hypothesis.standing !in STANDINGS) minor += "$at.standing must be one of ${STANDINGS.joinToString()} (a word, not a number)."
        }
        analysis.checks.forEachIndexed { index, check ->
            if (check.title.isBlank() || check.detail.isBlank() || check.expected.isBlank()) {
                fatal += "checks[$index] needs a title, detail and expected outcome."
            }
            // Every index must be within 0 until the hypothesis count. With no hypotheses, any
            // index is out of range.
            if (check.hypotheses.any { it < 0 || it >= analysis.hypotheses.size }) {
                minor += "checks[$index].hypotheses must be indexes of hypotheses (0 to ${analysis.hypotheses.size - 1})."
            }
        }
        analysis.recovery.forEachIndexed { index, action ->
            if (action.title.isBlank() || action.detail.isBlank() || action.risk.isBlank() || action.verification.isBlank()) {
                fatal += "recovery[$index] needs a title, detail, risk and verification."
            }
        }
        if (analysis.checks.isEmpty()) fatal += "Include at least one next check."
        if (analysis.unknowns.isEmpty() || analysis.unknowns.any { it.isBlank() }) {
            fatal += "Include what is still unknown, each a non-empty sentence."
        }

        analysis.rootCause?.let { minor += rootCause(it) }
        analysis.fix?.let { minor += fix(it) }
        return Problems(fatal, minor)
    }

    /**
     * Leaves out a root cause that does not cite source evidence and a fix that does not match its cited source, falls back
     * to neutral values for unknown kinds and standings, and drops lines and hypothesis indexes nothing supports. Returns the
     * result together with notes on what was left out.
     */
    fun sanitize(analysis: InvestigationAnalysis): Pair<InvestigationAnalysis, List<String>> {
        val struck = mutableListOf<String>()
        val rootCause = analysis.rootCause?.let {
            // Every cited id must be supplied, and at least one must carry a file. Otherwise the
            // whole root cause is dropped.
            val attachable = it.statement.isNotBlank() &&
                it.evidence.any { id -> byId[id]?.file != null } && it.evidence.none { id -> id !in byId }
            if (!attachable) {
                struck += "The proposed root cause did not cite source evidence and was left out."
                null
            } else {
                // A location no cited source evidence contains is dropped, keeping the statement.
                if (it.file != null && it.evidence.none { id ->
                        byId[id]?.file == it.file && it.line.let { line -> line == null || inside(id, line) }
                    }
                ) {
                    it.copy(file = null, line = null)
                } else {
                    it
                }
            }
        }
        val fix = analysis.fix?.let {
            // Any problem drops the whole fix, including a missing summary or why, not only
            // unmatched text.
            if (fix(it).isEmpty()) {
                it
            } else {
                struck += "The proposed fix did not match the cited source exactly and was left out; " +
                    "ask the assistant to work from the root cause instead."
                null
            }
        }
        // Values outside the vocabulary fall back to the neutral one.
        val steps = analysis.steps.map { step ->
            step.copy(
                evidence = step.evidence.distinct(),
                kind = step.kind.takeIf { it in STEP_KINDS } ?: "propagation",
                // A line survives only where some cited evidence contains it.
                lines = step.lines.filter { line -> step.evidence.any { inside(it, line) } },
            )
        }
        val hypotheses = analysis.hypotheses.map {
            it.copy(
                evidence = it.evidence.distinct(),
                standing = it.standing.takeIf { standing -> standing in STANDINGS } ?: "possible",
            )
        }
        val checks = analysis.checks.map {
            // Indexes refer to the unchanged hypothesis list, since sanitize never removes
            // hypotheses. Out-of-range and repeated indexes are removed.
            it.copy(hypotheses = it.hypotheses.filter { index -> index in analysis.hypotheses.indices }.distinct())
        }
        return analysis.copy(
            rootCause = rootCause, fix = fix, steps = steps, hypotheses = hypotheses, checks = checks,
        ) to struck
    }

    /** A root cause may rest only on evidence that was supplied, and at least one piece of it must be source. */
    private fun rootCause(rootCause: InvestigationRootCause): List<String> = buildList {
        if (rootCause.statement.isBlank()) {
            add("rootCause.statement is required when rootCause is given; use null when the evidence does not support one.")
        }
        rootCause.evidence.filter { it !in byId }.forEach {
            add("rootCause cites $it, which was not supplied or read.")
        }
        // Also fires when the root cause cites nothing.
        if (rootCause.evidence.none { byId[it]?.file != null }) {
            add("rootCause must cite source evidence (not only the report); use null if no source supports it.")
        }
        if (rootCause.file != null) {
            // Some cited evidence must name the same file and, when a line is given, contain it.
            if (rootCause.evidence.none { byId[it]?.file == rootCause.file && rootCause.line.let { line -> line == null || inside(it, line) } }) {
                add("rootCause.file and line must be inside source evidence it cites.")
            }
        }
    }

    private fun fix(fix: InvestigationFix): List<String> = buildList {
        if (fix.summary.isBlank() || fix.why.isBlank()) {
            add("fix needs a summary and why it fixes the cause; use null when the evidence does not support a fix.")
        }
        if (fix.changes.isEmpty()) add("fix.changes must hold at least one before/after edit.")
        fix.changes.forEachIndexed { index, change ->
            val where = "fix.changes[$index]"
            val cited = byId[change.evidence]
            // Edits must target file evidence other than history.
            if (cited?.file == null || cited.kind == "history") {
                add("$where.evidence must be a source or read evidence id.")
                // Later checks for this change need the cited text, so they are skipped once the
                // reference fails.
                return@forEachIndexed
            }
            if (change.before.isBlank()) {
                add("$where.before must be the exact text to replace.")
                return@forEachIndexed
            }
            // The text to replace must identify exactly one place in the cited evidence.
            if (occurrences(cited.text, change.before) != 1) {
                add("$where.before must occur exactly once in ${change.evidence}, copied character for character without " +
                    "line numbers (found ${occurrences(cited.text, change.before)} times).")
                return@forEachIndexed
            }
            if (change.before == change.after) add("$where.after must differ from before.")
        }
    }

    /**
     * Finds where a change's before text sits in the cited evidence and records the file and, when the evidence's start
     * line is known, the line in the file.
     */
    private fun locate(change: InvestigationFixChange): InvestigationFixChange {
        // Looked up with the trimmed, upper-cased id. An id not supplied leaves file and line as
        // the model gave them.
        val cited = byId[change.evidence] ?: return change
        // Uses the first match. The exactly-once rule in fix makes it the only one whenever the
        // fix is kept.
        val at = cited.text.indexOf(change.before)
        // Checked because indexOf finds empty text at position 0, which would claim a line for an
        // empty edit.
        if (at < 0 || change.before.isEmpty()) return change.copy(file = cited.file, line = null)
        // The line is the start line plus the newlines before the match. With startLine 40 and
        // three newlines before it, the edit is at line 43.
        val line = cited.startLine?.let { it + cited.text.substring(0, at).count { c -> c == '\n' } }
        return change.copy(file = cited.file, line = line)
    }

    /** Checks that a step or hypothesis cites at least one id, only supplied ids, and none twice. */
    private fun problemsRefs(fatal: MutableList<String>, minor: MutableList<String>, where: String, refs: List<String>) {
        if (refs.isEmpty()) fatal += "$where cites no evidence; every step and hypothesis needs at least one id."
        refs.filter { it !in byId }.forEach { fatal += "$where cites $it, which was not supplied or read. Cite only ids you were given." }
        if (refs.size != refs.distinct().size) minor += "$where cites the same id twice."
    }

    private fun inside(id: String, line: Int): Boolean = byId[id]?.let {
        // Evidence without a file never contains a line. A missing start line becomes
        // Int.MAX_VALUE and a missing end line 0, so evidence without a known range never contains
        // one either. With lines 40 to 60, line 40 and line 60 are inside.
        it.file != null && (it.startLine ?: Int.MAX_VALUE) <= line && line <= (it.endLine ?: 0)
    } ?: false

    companion object {
        val STEP_KINDS = listOf("trigger", "propagation", "symptom")
        val STANDINGS = listOf("leading", "possible", "unlikely")

        private fun List<String>.ids() = map { it.trim().uppercase() }

        /** A line-number prefix such as "12 | ". */
        private val NUMBERED = Regex("^\\s*\\d+ \\| ?")
        /**
         * Prefixes are stripped only when every non-blank line carries one. Otherwise, or when all
         * lines are blank, the text is returned unchanged. "12 | a\n13 | b" becomes "a\nb".
         */
        fun unnumber(text: String): String = text.lines().takeIf { lines ->
            lines.any { it.isNotBlank() } && lines.filter { it.isNotBlank() }.all { NUMBERED.containsMatchIn(it) }
        }?.joinToString("\n") { NUMBERED.replaceFirst(it, "") } ?: text

        fun occurrences(text: String, part: String): Int {
            // An empty part is counted as no match, so empty text can never pass the exactly-once
            // rule.
            if (part.isEmpty()) return 0
            var count = 0
            var from = 0
            while (true) {
                val at = text.indexOf(part, from).takeIf { it >= 0 } ?: return count
                count++
                from = at + 1
            }
        }
    }
}
