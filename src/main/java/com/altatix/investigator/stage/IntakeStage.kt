package com.altatix.investigator.stage

import com.altatix.ai.AiModels
import com.altatix.investigator.intake.ReportAttachments
import com.altatix.investigator.intake.SceneReader
import com.altatix.investigator.pipeline.InvestigationContext
import com.altatix.investigator.pipeline.InvestigationStage
import com.altatix.investigator.pipeline.StageReporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reads everything the investigator was given.
 *
 * Attached files are read by a model first; then the report itself is read for its
 * scene and signals, and a short summary of what was found is reported.
 */
internal class IntakeStage(
    private val reader: SceneReader = SceneReader(),
    private val attachments: ReportAttachments = ReportAttachments(),
    private val models: AiModels? = null,
) : InvestigationStage {

    override val id: String = "read"

    override suspend fun run(context: InvestigationContext, progress: StageReporter) {
        // Files first, so their readings are in place before the report is read.
        if (context.prepared.isNotEmpty()) {
            // Models are demanded only when there are files to read; without them this throws
            // before any progress is reported.
            val vision = checkNotNull(models) {
                "Attachments a model must look at need the investigation's models."
            }
            progress.say("Reading ${context.prepared.size} attached files")
            context.attachments = attachments.read(context.prepared, vision) { progress.say(it) }
        }

        // Reading runs on the IO dispatcher and is interruptible, so cancelling the investigation
        // interrupts the blocking read.
        val read = runInterruptible(Dispatchers.IO) {
            reader.read(context.report, context.index, context.outlines)
        }
        context.scene = read
        context.coverage.addAll(read.signals.notes)

        // Each attachment marked seen gets a coverage note, so the model's account is not taken
        // for a local reading.
        context.attachments.filter { it.seen }.forEach {
            context.coverage.add(
                "${it.file.name} was read by the model, not on this machine: its evidence is the model's account of the file, not the file itself.",
            )
        }

        val scene = read.scene
        // Absent parts drop out; with 2 files and 3 of 10 app frames it reads "2 attached files ·
        // 3 of 10 frames in this code".
        val summary = listOf(
            context.attachments.takeIf { it.isNotEmpty() }?.let { "${it.size} attached files" },
            scene.frames.takeIf { it.isNotEmpty() }?.let { "${scene.appFrames} of ${scene.frames.size} frames in this code" },
            scene.exceptions.firstOrNull(),
            scene.messages.takeIf { it.isNotEmpty() }?.let { "${it.size} quoted messages" },
        ).filterNotNull().joinToString(" · ")
        progress.say(summary.ifEmpty { "No stack trace; reading it as a description" })
    }
}
