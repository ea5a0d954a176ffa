/*
 * Gives the shape that a model's findings are read into: a title and summary, an optional root
 * cause, the steps from trigger to symptom, and ranked suspects. It also holds an optional fix
 * made of edits, next checks that point back at suspects by index, recovery actions and open
 * unknowns. Every field defaults to empty or null, so the mapper can read any subset of it.
 */
package com.altatix.client.investigator

/**
 * The model's findings, in the shape the analysis prompt asks for. Every field has a default, so
 * a partial answer still reads and the validator names what is missing.
 */
data class InvestigationAnalysis(
    val title: String = "",
    val summary: String = "",
    val rootCause: InvestigationRootCause? = null,
    val steps: List<InvestigationStep> = emptyList(),
    val hypotheses: List<InvestigationHypothesis> = emptyList(),
    val fix: InvestigationFix? = null,
    val checks: List<InvestigationCheck> = emptyList(),
    val recovery: List<InvestigationRecovery> = emptyList(),
    val unknowns: List<String> = emptyList(),
)

/**
 * The cause the model settles on, with its evidence and an optional file and line. It stays null
 * when the answer gives none.
 */
data class InvestigationRootCause(
    val statement: String = "",
    val evidence: List<String> = emptyList(),
    val file: String? = null,
    val line: Int? = null,
)

/** One stage of the proposed path from trigger to symptom. */
data class InvestigationStep(
    val kind: String = "",
    val title: String = "",
    val explanation: String = "",
    val evidence: List<String> = emptyList(),
    val lines: List<Int> = emptyList(),
)

/** A suspect: one possible cause, ranked by [standing]. */
data class InvestigationHypothesis(
    val title: String = "",
    val reasoning: String = "",
    val against: String = "",
    val evidence: List<String> = emptyList(),
    val test: String = "",
    val standing: String = "",
)

/**
 * The proposed fix: what it does, why, its edits, how to test it and what it risks.
 */
data class InvestigationFix(
    val summary: String = "",
    val why: String = "",
    val changes: List<InvestigationFixChange> = emptyList(),
    val test: String = "",
    val risk: String = "",
)

/** One edit; [file] and [line] are located from the cited evidence, not taken from the model. */
data class InvestigationFixChange(
    val evidence: String = "",
    val before: String = "",
    val after: String = "",
    val file: String? = null,
    val line: Int? = null,
)

/** A next check; [hypotheses] are the indexes of the suspects it tells apart. */
data class InvestigationCheck(
    val title: String = "",
    val detail: String = "",
    val expected: String = "",
    val hypotheses: List<Int> = emptyList(),
)

/**
 * One action to recover from the issue, with its risk and how to verify that it worked.
 */
data class InvestigationRecovery(
    val title: String = "",
    val detail: String = "",
    val risk: String = "",
    val verification: String = "",
)
