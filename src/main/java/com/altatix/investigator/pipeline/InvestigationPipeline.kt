package com.altatix.investigator.pipeline

import java.util.concurrent.CancellationException

/**
 * Runs stages in order, announcing each to the [StageReporter]:
 *
 *  - the cease check ([InvestigationContext.checkRoot]) before each stage and after the last;
 *  - the progress markers: running on entry, done on success, and — for the stage that
 *    threw — failed before the throw climbs. A stage's `progress.say(...)` re-marks
 *    that stage as running with the given detail.
 *
 * The first exception ends the run, except that [CancellationException] climbs WITHOUT
 * the failed mark.
 */
class InvestigationPipeline(private val stages: List<InvestigationStage>) {
    suspend fun run(context: InvestigationContext, progress: StageReporter) {
        for (stage in stages) {
            // If this check throws, the run ends before the next stage is marked running.
            context.checkRoot()
            progress.mark(stage.id, "running")
            // While this stage runs, its say() updates are a mark() for THIS stage.
            // Other stages' marks pass straight through.
            val stageProgress = object : StageReporter by progress {
                override fun say(detail: String) = progress.mark(stage.id, "running", detail)
            }
            try {
                stage.run(context, stageProgress)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                progress.mark(stage.id, "failed")
                throw e
            }
            // Reached only when the stage returns normally.
            progress.mark(stage.id, "done")
        }
        // A cease requested during the last stage still ends the run here.
        context.checkRoot()
    }
}
