package com.altatix.client.investigator

/** One line of the progress board. */
data class StageProgress(val id: String, val label: String, val status: String = "pending", val detail: String = "")

/** A snapshot of the investigation running now, or of the last one; idle before any. */
data class InvestigationProgress(
    val jobId: String? = null,
    val root: String? = null,
    val status: String = "idle",
    val startedAt: Long? = null,
    val endedAt: Long? = null,
    val issue: String = "",
    val deployment: String = "",
    val stages: List<StageProgress> = emptyList(),
    val reads: List<String> = emptyList(),
    val investigationId: String? = null,
    val reason: String? = null,
)
