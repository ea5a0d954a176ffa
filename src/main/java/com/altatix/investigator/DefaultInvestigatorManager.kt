/*
 * Runs investigations of a report against the folder that is open now: requests are checked, then
 * a background job runs the intake, plan, gather and analyse stages in order and saves one
 * Investigation to the repository. Each request method except close first checks that the caller's
 * root names the open folder, and the long or blocking paths check it again before saving or
 * returning, so a folder switch mid-way yields 409. Repository and index work runs on the IO
 * dispatcher through runInterruptible, so cancelling the caller interrupts blocking calls. Stored
 * cases are later listed, read with a freshness check, deleted, or changed through review.
 */
package com.altatix.investigator

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.ModelChoice
import com.altatix.ai.usage.asAgentRun
import com.altatix.client.investigator.CaseNoteRequest
import com.altatix.client.investigator.CaseReview
import com.altatix.client.investigator.CheckRequest
import com.altatix.client.investigator.EngageRequest
import com.altatix.client.investigator.Investigation
import com.altatix.client.investigator.InvestigationList
import com.altatix.client.investigator.InvestigationProgress
import com.altatix.client.investigator.InvestigationRequest
import com.altatix.client.investigator.InvestigationScene
import com.altatix.client.investigator.InvestigationStarted
import com.altatix.client.investigator.SceneRequest
import com.altatix.client.investigator.VerdictRequest
import com.altatix.client.request.MediaAttachment
import com.altatix.investigator.intake.ReportAttachments
import com.altatix.investigator.intake.SceneReader
import com.altatix.investigator.job.InvestigationJobs
import com.altatix.investigator.pipeline.InvestigationContext
import com.altatix.investigator.pipeline.InvestigationPipeline
import com.altatix.investigator.pipeline.InvestigationStage
import com.altatix.investigator.pipeline.StageReporter
import com.altatix.investigator.reasoning.Analyst
import com.altatix.investigator.reasoning.InvestigationTools
import com.altatix.investigator.reasoning.ModelGateway
import com.altatix.investigator.reasoning.Planner
import com.altatix.investigator.review.CaseReviews
import com.altatix.investigator.review.Freshness
import com.altatix.investigator.stage.AnalyseStage
import com.altatix.investigator.stage.GatherStage
import com.altatix.investigator.stage.IntakeStage
import com.altatix.investigator.stage.PlanStage
import com.altatix.investigator.store.InvestigationRepository
import com.altatix.investigator.store.SqliteInvestigationRepository
import com.altatix.notification.Notifier
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runInterruptible

/**
 * Investigates a report. A case is gathered, its suspects weighed against the
 * code, and the result saved to the repository.
 */
class DefaultInvestigatorManager internal constructor(
    private val workspace: WorkspaceManager,
    private val models: AiModels,
    private val repository: InvestigationRepository,
    notifier: Notifier = Notifier.NONE,
    // A supervised scope, so one failed investigation never takes the others
    // down with it.
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val tools: InvestigationTools = InvestigationTools.of(workspace),
    private val clock: () -> Long = { System.currentTimeMillis() },
) : InvestigatorManager {

    // Owns the running jobs; it runs each job on the shared scope, publishes their progress as
    // live, and stop asks it to end the job for a root.
    private val jobs = InvestigationJobs(scope, notifier, clock)
    // One reader is shared by scene previews and by the intake stage of every investigation this
    // manager starts.
    private val scenes = SceneReader()
    private val attachments = ReportAttachments()

    override val live: StateFlow<InvestigationProgress>
        get() = jobs.live

    // The size limit counts UTF-8 bytes, not characters, so a report of accented letters reaches
    // the limit with fewer characters than one in plain ASCII.
    override suspend fun scene(request: SceneRequest): InvestigationScene = runInterruptible(Dispatchers.IO) {
        checkRoot(request.root)
        if (request.issue.toByteArray().size > InvestigationLimits.MAX_INPUT_BYTES) {
            throw InvestigationException(413, TOO_LARGE)
        }
        scenes.read(request.issue, workspace.index).scene
    }

    // Every check runs before a job is queued, so a bad request throws to the caller and starts
    // nothing. The blank check comes before the size check. The returned id comes from the job and
    // is not the UUID the saved investigation later gets.
    override suspend fun start(request: InvestigationRequest): InvestigationStarted {
        checkRoot(request.root)
        if (request.issue.isBlank()) {
            throw InvestigationException(400, "Paste a crash, logs, or a description of the issue.")
        }
        if (request.issue.toByteArray().size > InvestigationLimits.MAX_INPUT_BYTES ||
            request.deployment.length > InvestigationLimits.MAX_DEPLOYMENT_CHARS
        ) {
            throw InvestigationException(413, TOO_LARGE)
        }
        if (!models.settings.available) {
            throw InvestigationException(503, "Choose an AI provider in Settings → AI before investigating.")
        }
        MediaAttachment.problem(request.attachments)?.let { bad ->
            throw InvestigationException(400, bad)
        }
        if (request.pointed.size > InvestigationLimits.MAX_POINTED) {
            throw InvestigationException(400, "Point at most 20 files, folders or functions with @ in one report.")
        }
        // A bad model choice fails this one request.
        val chosen = try {
            // Gives the models bound to the requested model and thinking setting; an AiFailure
            // here becomes a 400 carrying its message.
            models.choosing(ModelChoice(request.model, request.thinking))
        } catch (e: AiFailure) {
            throw InvestigationException(400, e.message)
        }
        // Attachments are prepared on the caller's coroutine before the job is queued, and the job
        // reuses the prepared list.
        val prepared = attachments.prepare(request.attachments)
        // The block runs later inside the job and receives its progress board; the string it
        // returns is the saved investigation's id.
        val id = jobs.start(request) { board ->
            asAgentRun("investigation") { investigate(request, chosen, prepared, board) }
        }
        return InvestigationStarted(id)
    }

    /**
     * Read the incident and produce one inspectable investigation record.
     *
     * The stages run one after another; every stage depends on the one
     * before it.
     */
    private suspend fun investigate(
        request: InvestigationRequest,
        chosen: AiModels,
        prepared: List<ReportAttachments.Prepared>,
        board: StageReporter,
    ): String {
        // One gateway is shared by the planner and the analyst, and its model name is stored on
        // the result.
        val model = ModelGateway(chosen)
        // The context carries state from stage to stage; the checkRoot lambda lets a stage recheck
        // the open folder while the run goes on.
        val context = InvestigationContext(
            request = request,
            index = workspace.index,
            root = workspace.root,
            prepared = prepared,
            checkRoot = { checkRoot(request.root) },
        )
        // The order matters because each stage reads what the earlier stages left in the context.
        val stages = listOf<InvestigationStage>(
            // Read the report and its attachments.
            IntakeStage(scenes, attachments, chosen),
            // Plan where to look.
            PlanStage(Planner(model)),
            // Gather the evidence the plan points at.
            GatherStage(),
            AnalyseStage(Analyst(chosen, model, workspace.index, tools)),
        )
        // After the pipeline, saving is reported as its own "file" step on the same board.
        InvestigationPipeline(stages).run(context, board)
        board.mark("file", "running")
        // A missing analysis throws IllegalStateException, which fails the job before anything is
        // saved.
        val analysis = checkNotNull(context.analysis) { "The analysis stage ended without an analysis." }
        // The record gets a fresh random id, and duplicate coverage entries are dropped.
        val investigation = Investigation(
            id = UUID.randomUUID().toString(),
            root = request.root,
            createdAt = clock(),
            deployment = request.deployment,
            model = model.model,
            analysis = analysis,
            evidence = context.evidence,
            coverage = context.coverage.distinct(),
            scene = context.require().scene,
        )
        // The folder may have changed during the long run, so the root is checked again just
        // before saving; a mismatch throws 409 and nothing is stored.
        runInterruptible(Dispatchers.IO) {
            checkRoot(request.root)
            repository.save(investigation)
        }
        // With three hypotheses the step closes with "3 suspects to face".
        board.mark(
            "file",
            "done",
            "${analysis.hypotheses.size} suspects to face",
        )
        return investigation.id
    }

    // Answers {"stopped": …} with whatever the jobs report for that root.
    override suspend fun stop(root: String): Map<String, Boolean> {
        checkRoot(root)
        return mapOf("stopped" to jobs.stop(root))
    }

    override suspend fun list(root: String, page: Int): InvestigationList =
        runInterruptible(Dispatchers.IO) {
            checkRoot(root)
            // Pages 0 through 100000 pass; -1 or 100001 gives 400 before the repository is asked.
            if (page !in 0..100_000) {
                throw InvestigationException(400, "Invalid investigation page.")
            }
            repository.list(root, page)
        }

    // The stored case goes through Freshness against the current index, and the root is checked
    // again afterwards, so a folder switch during that check gives 409 rather than a stale answer.
    override suspend fun get(root: String, id: String): Investigation =
        runInterruptible(Dispatchers.IO) {
            checkRoot(root)
            val stored = repository.get(root, id) ?: throw NOT_FOUND()
            // The tree moves on; the case has to say when it stopped standing.
            Freshness(workspace.index).check(stored).also { checkRoot(root) }
        }

    override suspend fun delete(root: String, id: String): Map<String, Boolean> =
        runInterruptible(Dispatchers.IO) {
            checkRoot(root)
            // Answers {"deleted": …} with the repository's result, so an unknown id gives false
            // rather than 404.
            mapOf("deleted" to repository.delete(root, id))
        }

    // Engage, verdict, check and note all go through review. Their clock() calls run inside the
    // change, so the timestamp is taken when the repository applies it.
    override suspend fun engage(request: EngageRequest): CaseReview =
        review(request.root, request.id) { case ->
            CaseReviews.engage(case.review, case.analysis, request.suspect, request.way, clock())
        }

    override suspend fun verdict(request: VerdictRequest): CaseReview =
        review(request.root, request.id) { case ->
            CaseReviews.verdict(
                case.review, case.analysis, request.suspect, request.verdict, request.note, clock(),
            )
        }

    override suspend fun check(request: CheckRequest): CaseReview =
        review(request.root, request.id) { case ->
            CaseReviews.check(case.review, case.analysis, request.check, request.done, request.observed, clock())
        }

    override suspend fun note(request: CaseNoteRequest): CaseReview =
        review(request.root, request.id) { case ->
            CaseReviews.note(case.review, case.analysis, request.note, clock())
        }

    // The change gets the stored case and returns its new review; a null from the repository means
    // the case was not found, which becomes 404.
    private suspend fun review(
        root: String,
        id: String,
        change: (Investigation) -> CaseReview,
    ): CaseReview = runInterruptible(Dispatchers.IO) {
        checkRoot(root)
        // The repository applies the change to the stored case.
        repository.review(root, id, change) ?: throw NOT_FOUND()
    }

    /**
     * Refuses with 409 unless [root] names the folder that is open now.
     */
    private fun checkRoot(root: String) {
        // A blank root always fails, and so does any root while no folder is open, because a null
        // workspace root never equals a string.
        if (root.isBlank() || workspace.root?.toString() != root) {
            throw InvestigationException(
                409,
                "The open folder changed. Open Investigate in the intended folder and try again.",
            )
        }
    }

    // The scope is cancelled first so running jobs stop before the repository they save into is
    // closed.
    override fun close() {
        scope.cancel()
        repository.close()
    }

    // Uses the constructor defaults for scope, tools and clock, and keeps the database file
    // investigations.db inside dataDir.
    companion object {
        /** Creates a manager that stores its investigations under [dataDir]. */
        fun create(
            dataDir: Path,
            workspace: WorkspaceManager,
            models: AiModels,
            notifier: Notifier,
        ): DefaultInvestigatorManager =
            DefaultInvestigatorManager(
                workspace,
                models,
                SqliteInvestigationRepository(dataDir.resolve("investigations.db")),
                notifier,
            )

        /**
         * A lambda rather than one instance, so each throw builds a fresh exception with its own
         * stack trace.
         */
        private val NOT_FOUND = { InvestigationException(404, "Investigation not found in this folder.") }

        /** The one message a read and an investigation share. */
        private const val TOO_LARGE =
            "The report's words exceed 128 KiB or the deployment label exceeds 500 characters. " +
            "Submit a focused incident with the complete relevant events; nothing was sent to the model."
    }
}
