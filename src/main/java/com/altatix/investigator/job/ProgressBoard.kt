package com.altatix.investigator.job

import com.altatix.client.investigator.InvestigationProgress
import com.altatix.client.investigator.InvestigationRequest
import com.altatix.investigator.pipeline.InvestigationTrail
import com.altatix.investigator.pipeline.StageReporter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * The live board stamped onto an investigation's progress: it is a
 * [StageReporter], and every callback just moves the stage markers and
 * appends to the observable progress — there is no business logic in it.
 *
 * Every mutation is keyed to this board's [jobId]: once the shared progress
 * belongs to another job, nothing from this board is stamped onto it.
 */
class ProgressBoard(
    private val state: MutableStateFlow<InvestigationProgress>,
    val jobId: String,
    request: InvestigationRequest,
    now: Long,
) : StageReporter {
    /**
     * Claiming the shared progress here is what makes this board's later changes apply, and from
     * then on any earlier board's changes are ignored.
     */
    init {
        state.value = InvestigationProgress(
            jobId = jobId,
            root = request.root,
            status = "running",
            startedAt = now,
            issue = request.issue,
            deployment = request.deployment,
            stages = InvestigationTrail.STAGES,
        )
    }

    override fun say(detail: String) {
        // Re-marks the most recent running stage with the new detail; if no stage is running, the
        // detail is dropped.
        val running = state.value.stages.lastOrNull { it.status == "running" }?.id ?: return
        mark(running, "running", detail)
    }

    override fun read(what: String) {
        // Keeps only the newest 40 reads, so a 41st read pushes out the oldest.
        change { it.copy(reads = (it.reads + what).takeLast(MAX_READS)) }
    }

    override fun mark(stage: String, status: String, detail: String) {
        // An id matching no stage changes nothing, and an empty detail keeps the stage's previous
        // detail.
        change {
            it.copy(
                stages = it.stages.map { s ->
                    if (s.id == stage) s.copy(status = status, detail = detail.ifEmpty { s.detail }) else s
                },
            )
        }
    }

    fun done(investigationId: String, now: Long) {
        change { it.copy(status = "done", investigationId = investigationId, endedAt = now) }
    }

    fun failed(reason: String, now: Long) {
        // Only stages still running become failed; stages not yet reached keep their status.
        change {
            it.copy(
                status = "failed",
                stages = it.stages.map { s -> if (s.status == "running") s.copy(status = "failed") else s },
                reason = reason,
                endedAt = now,
            )
        }
    }

    fun cancelled(now: Long) {
        // Running stages become skipped rather than failed, since nothing went wrong in them.
        change {
            it.copy(
                status = "cancelled",
                stages = it.stages.map { s -> if (s.status == "running") s.copy(status = "skipped") else s },
                endedAt = now,
            )
        }
    }

    /**
     * Applies [block] to the shared progress — but only while it still points at
     * THIS board's job; otherwise the progress is left untouched.
     */
    private fun change(block: (InvestigationProgress) -> InvestigationProgress) {
        // update may run the block more than once under contention, so the block must only derive
        // a new value.
        state.update { if (it.jobId == jobId) block(it) else it }
    }

    companion object {
        const val MAX_READS = 40
    }
}
