package com.altatix.investigator.stage

import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.investigator.evidence.EvidenceGatherer
import com.altatix.investigator.pipeline.InvestigationContext
import com.altatix.investigator.pipeline.InvestigationStage
import com.altatix.investigator.pipeline.StageReporter

/**
 * "Gather": the submitted issue and its attachments become the first evidence, followed by
 * what the [EvidenceGatherer] finds in the index.
 */
class GatherStage : InvestigationStage {

    override val id = "gather"

    override suspend fun run(
        context: InvestigationContext,
        progress: StageReporter,
    ) {
        // The issue is always E0 and attachments follow as E1..En. With two attachments the list
        // holds E0 to E2, and the gatherer continues from 3 via firstId.
        val reported = listOf(
            InvestigationEvidence("E0", REPORTED, "Submitted issue", context.request.issue, why = "The report as submitted"),
        ) + context.attachments.mapIndexed { index, pasted ->
            InvestigationEvidence(
                id = "E${index + 1}",
                kind = REPORTED,
                label = "Attached: ${pasted.file.name}",
                text = pasted.text,
                why = if (pasted.seen) {
                    "What the model saw in the attached ${pasted.file.mediaType} file"
                } else {
                    "The attached file's text, as submitted"
                },
            )
        }

        val gatherer = EvidenceGatherer(context.index, context.root)
        val gathered = gatherer.gather(
            scene = context.require(),
            outlines = context.outlines,
            planned = context.queries,
            pointed = context.request.pointed,
            firstId = reported.size,
            onFound = progress::say,
        )

        // Reported entries stay first, ahead of everything the gatherer found.
        context.evidence = reported + gathered.evidence
        context.coverage.addAll(gathered.coverage)

        // Only gathered entries are counted, since reported ones are not declarations. Anything
        // not marked "history" counts as source.
        val source = gathered.evidence.count { it.kind != "history" }
        val history = gathered.evidence.size - source
        progress.say("$source declarations" + (if (history > 0) " · $history with history" else ""))
    }

    companion object {
        const val REPORTED = "reported"
    }
}
