/*
 * Asks the planner for searches from the report and its signals, keeps the queries and any planner
 * note on the context, then reports the queries.
 */
package com.altatix.investigator.stage

import com.altatix.investigator.pipeline.InvestigationContext
import com.altatix.investigator.pipeline.InvestigationStage
import com.altatix.investigator.pipeline.StageReporter
import com.altatix.investigator.reasoning.Planner

/** Plans the searches to run against the code from the report and its signals. */
internal class PlanStage(private val planner: Planner) : InvestigationStage {
    override val id: String = "plan"

    override suspend fun run(context: InvestigationContext, progress: StageReporter) {
        val plan = planner.plan(context.report, context.require().signals)
        context.queries = plan.queries
        // A plan may carry no note, and only a present one is added to coverage.
        plan.note?.let(context.coverage::add)
        // When the plan has no queries, this reports a fallback to the report's own words rather
        // than an empty list.
        progress.say(
            if (plan.queries.isEmpty()) "Searching the report's own words"
            else plan.queries.joinToString(" · "),
        )
    }
}
