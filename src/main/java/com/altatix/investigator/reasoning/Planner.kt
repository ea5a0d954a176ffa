/*
 * Builds a search plan: the issue and the report's exact searches go to the model, the raw reply
 * passes through guard, and its JSON is parsed and cleaned into a Plan with a note about anything
 * dropped.
 */
package com.altatix.investigator.reasoning

import com.altatix.client.Json
import com.altatix.investigator.InvestigationLimits
import com.altatix.investigator.intake.ReportSignals
import com.altatix.investigator.prompt.PlanPrompt

/** Asks the model which searches to run for an issue. */
class Planner(private val gateway: ModelGateway) {

    data class Plan(val queries: List<String>, val note: String? = null)

    suspend fun plan(issue: String, signals: ReportSignals): Plan {
        val prompt = "${PlanPrompt.MARKER}\n" + Json.write(
            mapOf("issue" to issue, "alreadySearched" to signals.exactSearches(InvestigationLimits.MAX_QUERIES)),
        )
        val text = gateway.ask(PlanPrompt.SYSTEM, prompt)
        gateway.guard(text)
        /**
         * A reply with no JSON, or JSON that does not map to Reply, becomes null.
         */
        val reply = ModelGateway.json(text)?.let { json ->
            runCatching { Json.mapper.readValue(json, Reply::class.java) }.getOrNull()
        }
        if (reply == null) {
            return Plan(emptyList(), "The model's search plan was unreadable; only the report's exact terms were searched.")
        }
        /**
         * Trims, drops blank or over-length entries, removes duplicates, then caps the count;
         * ["a", " a ", ""] keeps ["a"], so dropped is 2.
         */
        val kept = reply.queries.map { it.trim() }.filter { it.isNotEmpty() && it.length <= InvestigationLimits.MAX_QUERY_CHARS }
            .distinct().take(InvestigationLimits.MAX_QUERIES)
        val dropped = reply.queries.size - kept.size
        val note = if (dropped > 0) "$dropped planned searches were empty, too long or past the limit of 6 and were not run." else null
        return Plan(kept, note)
    }

    /**
     * The default lets a reply without queries parse to an empty plan with no note.
     */
    private data class Reply(val queries: List<String> = emptyList())
}
