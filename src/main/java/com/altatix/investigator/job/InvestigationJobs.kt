/*
 * Launches investigations as coroutines, tracks the running ones by job id with their folder, and
 * lets a folder's jobs be stopped. Every job reports into one shared progress flow through its own
 * ProgressBoard. Each job leaves the running map exactly once: its body removes it on success or
 * failure, or the completion handler does after a cancellation. Whoever removes the entry is the
 * one that reports the job's end.
 */
package com.altatix.investigator.job

import com.altatix.client.investigator.InvestigationProgress
import com.altatix.client.investigator.InvestigationRequest
import com.altatix.investigator.pipeline.StageReporter
import com.altatix.notification.Notifier
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Runs each investigation as a job in [scope], each on its own [ProgressBoard] over the one
 * shared [live] progress, and stops them by folder.
 */
class InvestigationJobs(
    private val scope: CoroutineScope,
    private val notifier: Notifier,
    private val clock: () -> Long,
) {
    /**
     * A running job and the folder it investigates, which stop matches on.
     */
    private class Running(val root: String, val job: Job)

    /**
     * The single progress value that every ProgressBoard is built over, so the newest job's writes
     * are what live shows.
     */
    private val state = MutableStateFlow(InvestigationProgress())
    /**
     * Running jobs keyed by job id. It is concurrent because jobs remove themselves from their own
     * coroutines.
     */
    private val running = ConcurrentHashMap<String, Running>()

    /** The latest job's progress; idle before the first. */
    val live: StateFlow<InvestigationProgress> = state.asStateFlow()

    /**
     * Claims the board for a new job and launches [work] on it, answering the job's id at once.
     * The board ends done with the investigation's id, failed with the error's message, or
     * cancelled; the notifier is told when the job ends.
     */
    fun start(request: InvestigationRequest, work: suspend (StageReporter) -> String): String {
        val jobId = UUID.randomUUID().toString()
        val board = ProgressBoard(state, jobId, request, clock())
        /**
         * The subject is the first non-blank line, trimmed and cut to 120 characters. An issue of
         * "\n  Crash on save\nstack" gives "Crash on save", and a blank issue gives "".
         */
        val subject = request.issue.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty().trim().take(SUBJECT_CHARS)
        // A job leaves the running map as its work ends, so a stop that comes later neither finds
        // it nor turns its done or failed board into a cancelled one.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val id = work(board)
                // With the entry gone, the completion handler finds nothing, so this job is never
                // reported as stopped.
                running.remove(jobId)
                board.done(id, clock())
                notifier.notify("Investigation filed", subject)
            } catch (e: CancellationException) {
                // Rethrown so the job completes as cancelled, which the completion handler
                // reports.
                throw e
            } catch (e: Exception) {
                running.remove(jobId)
                // An exception without a message falls back to its toString.
                board.failed(e.message ?: e.toString(), clock())
                notifier.notify("Investigation failed", "$subject: ${e.message ?: e}")
            }
        }
        running[jobId] = Running(request.root, job)
        // Also runs for a job cancelled before it began, which never reaches the body above.
        job.invokeOnCompletion { cause ->
            if (running.remove(jobId) != null && cause is CancellationException) {
                // Only a cancellation whose entry was still in the map gets here. The body never
                // does both, since the remove lets only one of them through.
                board.cancelled(clock())
                notifier.notify("Investigation stopped", subject)
            }
        }
        /**
         * The job was launched lazily and starts only now, after its entry and completion handler
         * exist. Otherwise fast work could finish and remove its entry before the entry was added,
         * leaving a stale one behind.
         */
        job.start()
        return jobId
    }

    /** Cancels the running jobs of [root]; true when there was one. */
    fun stop(root: String): Boolean {
        // A folder may have several jobs, and all of them are cancelled. They leave the map only
        // as their completion handlers run.
        val stopping = running.values.filter { it.root == root }
        stopping.forEach { it.job.cancel() }
        // The answer is true even when a found job was already about to finish on its own.
        return stopping.isNotEmpty()
    }

    companion object {
        /**
         * The subject is cut to this many characters.
         */
        private const val SUBJECT_CHARS = 120
    }
}
