package com.altatix.investigator.pipeline

import com.altatix.client.investigator.InvestigationAnalysis
import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.client.investigator.InvestigationRequest
import com.altatix.investigator.evidence.Outlines
import com.altatix.investigator.intake.ReportAttachments
import com.altatix.investigator.intake.SceneReader
import com.altatix.workspace.CodeIndex
import java.nio.file.Path

/**
 * The state the pipeline's stages share.
 */
class InvestigationContext(
    val request: InvestigationRequest,
    val index: CodeIndex,
    val root: Path?,
    val prepared: List<ReportAttachments.Prepared> = emptyList(),
    val checkRoot: () -> Unit,
) {
    /**
     * Built once from the index when the context is created.
     */
    val outlines = Outlines(index)

    /** The report's attached files, as read. */
    var attachments: List<ReportAttachments.Reading> = emptyList()

    /** The report, read. */
    var scene: SceneReader.Read? = null

    /** The plan's queries. */
    var queries: List<String> = emptyList()

    /** The found locations. */
    var evidence: List<InvestigationEvidence> = emptyList()

    /** What the investigation did NOT look into. */
    val coverage: MutableList<String> = mutableListOf()

    /**
     * Null until a stage sets it.
     */
    var analysis: InvestigationAnalysis? = null

    /**
     * The report plus the text pulled out of the attachments.
     */
    val report: String
        get() = buildString {
            // Rebuilt on every read: the issue text, then each attachment in list order under a
            // blank line and a header naming the file.
            append(request.issue)
            for (reading in attachments) append("\n\nAttached file ").append(reading.file.name).append(":\n").append(reading.text)
        }

    /** No stage must drive before the reading stage has produced the report. */
    fun require(): SceneReader.Read =
        scene ?: error("The report has not been read yet: the intake stage runs first.")
}
