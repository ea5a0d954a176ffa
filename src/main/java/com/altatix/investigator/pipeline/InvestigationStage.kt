package com.altatix.investigator.pipeline

/**
 * One stage of an investigation, run in order by an [InvestigationPipeline].
 * The [InvestigationContext] carries the shared state between stages.
 */
interface InvestigationStage {
    /** Stable handle a frontend shows for progress: the trail cell it marks. */
    val id: String

    /**
     * Throwing fails this stage and ends the run; later stages are never marked.
     */
    suspend fun run(context: InvestigationContext, progress: StageReporter)
}
