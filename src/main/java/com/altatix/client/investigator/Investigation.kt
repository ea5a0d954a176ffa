/*
 * Shapes a saved investigation. It holds the model's analysis, the numbered evidence, what was
 * covered, and the scene read from the report. It also holds the reviewer's CaseReview, which
 * starts empty. Summaries and a paged list of them carry the short form of each case.
 */
package com.altatix.client.investigator

/** A saved case: the analysis, the evidence it rests on, and the review worked on it. */
data class Investigation(
    val id: String,
    val root: String,
    val createdAt: Long,
    val deployment: String,
    val model: String,
    val analysis: InvestigationAnalysis,
    val evidence: List<InvestigationEvidence>,
    val coverage: List<String>,
    val scene: InvestigationScene,
    val review: CaseReview = CaseReview(),
)

/** The report as read: its stack frames matched to this code, and its signals. */
data class InvestigationScene(
    val frames: List<SceneFrame> = emptyList(),
    val exceptions: List<String> = emptyList(),
    val messages: List<String> = emptyList(),
    val mentionedTerms: List<String> = emptyList(),
    val omittedFrameCount: Int = 0,
    val appFrames: Int = 0,
)

/**
 * One printed frame; [file] and [inside] are the local file and declaration it matched, and
 * [inferredFrom] counts the files it could have meant when it matched none for sure.
 */
data class SceneFrame(
    val frameNumber: Int,
    val rawFrame: String,
    val declaredFile: String,
    val declaredLine: Int,
    val file: String? = null,
    val inside: String? = null,
    val inferredFrom: Int = 0,
)

/** One numbered piece of evidence; [status] is judged against the code when the case is read. */
data class InvestigationEvidence(
    val id: String,
    val kind: String,
    val label: String,
    val text: String,
    val file: String? = null,
    val startLine: Int? = null,
    val endLine: Int? = null,
    val hash: String? = null,
    val why: String = "",
    val status: String? = null,
)

/**
 * One row of the case list: how many suspects the case has, how many are decided, and a rank that
 * is null when there is none.
 */
data class InvestigationSummary(
    val id: String,
    val title: String,
    val createdAt: Long,
    val status: String,
    val suspects: Int,
    val decided: Int,
    val rank: String?,
)

/**
 * One page of summaries. [hasMore] tells whether more cases follow.
 */
data class InvestigationList(val investigations: List<InvestigationSummary>, val hasMore: Boolean)
