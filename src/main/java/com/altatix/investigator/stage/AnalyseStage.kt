package com.altatix.investigator.stage

import com.altatix.investigator.pipeline.InvestigationContext
import com.altatix.investigator.pipeline.InvestigationStage
import com.altatix.investigator.pipeline.StageReporter
import com.altatix.investigator.reasoning.Analyst
import java.util.concurrent.CancellationException

/**
 * The loop and its checks are the [Analyst]'s; the stage brackets them as one visible step.
 *
 * The analyst speaks to this stage only through its [Analyst.Listener]: a read becomes a line
 * under this step, and a repair closes this step and reopens the "verify" line.
 */
internal class AnalyseStage(
    private val analyst: Analyst,
) : InvestigationStage {

    override val id = "investigate"

    override suspend fun run(context: InvestigationContext, progress: StageReporter) {
        var reads = 0
        val scene = context.require().scene
        val result = try {
            analyst.analyze(
                context.request.deployment,
                scene,
                context.evidence,
                context.coverage.distinct(),
                object : Analyst.Listener {
                    override fun read(what: String) {
                        reads++
                        progress.read(what)
                        progress.say("$reads reads")
                    }

                    override fun repairing(problems: List<String>) {
                        // A repair ends this step early; the closing mark at the end then
                        // completes "verify".
                        progress.mark(id, "done")
                        progress.mark("verify", "running", "${problems.size} problems sent back for one repair")
                    }
                },
            )
        } catch (failure: CancellationException) {
            // Cancellation passes through without marking "verify" failed, so a stopped run is not
            // shown as a failed check.
            throw failure
        } catch (failure: Exception) {
            // Any other failure marks "verify" failed, even when no repair opened it, then
            // rethrows.
            progress.mark("verify", "failed")
            throw failure
        }

        context.analysis = result.analysis
        // New reads are appended after the gathered evidence, so earlier entries keep their
        // positions.
        context.evidence = context.evidence + result.read
        context.coverage.addAll(result.coverage)
        // Zero reads means the analyst relied only on evidence already in the context.
        progress.say(if (reads == 0) "Answered from the gathered evidence" else "$reads reads · ${result.read.size} new evidence")
        progress.mark(
            "verify",
            "done",
            (if (result.repaired) "Repaired once · " else "") +
                "every citation checked" +
                if (result.coverage.isNotEmpty()) " · ${result.coverage.size} parts left out" else "",
        )
    }
}
