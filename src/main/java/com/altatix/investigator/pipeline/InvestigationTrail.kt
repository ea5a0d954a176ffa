package com.altatix.investigator.pipeline

import com.altatix.client.investigator.StageProgress

/**
 * The frontend's view of the chain: the stages, in order, with the labels the
 * progress board draws.
 */
object InvestigationTrail {
    const val READ = "read"
    const val PLAN = "plan"
    const val GATHER = "gather"
    const val INVESTIGATE = "investigate"
    const val VERIFY = "verify"
    const val FILE = "file"

    /**
     * Stage ids must match these ids, or their marks change nothing; list order is the order
     * drawn.
     */
    val STAGES = listOf(
        StageProgress(READ, "Read the report"),
        StageProgress(PLAN, "Plan the search"),
        StageProgress(GATHER, "Follow the trail"),
        StageProgress(INVESTIGATE, "Look around"),
        StageProgress(VERIFY, "Cross-examine"),
        StageProgress(FILE, "File the case"),
    )
}
