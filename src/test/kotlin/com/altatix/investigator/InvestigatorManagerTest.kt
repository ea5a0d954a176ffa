package com.altatix.investigator

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.client.investigator.CaseNoteRequest
import com.altatix.client.investigator.CheckRequest
import com.altatix.client.investigator.EngageRequest
import com.altatix.client.investigator.Investigation
import com.altatix.client.investigator.InvestigationAnalysis
import com.altatix.client.investigator.InvestigationRequest
import com.altatix.client.investigator.InvestigationScene
import com.altatix.client.investigator.PointedCode
import com.altatix.client.investigator.SceneRequest
import com.altatix.client.investigator.VerdictRequest
import com.altatix.client.request.MediaAttachment
import com.altatix.investigator.store.SqliteInvestigationRepository
import com.altatix.notification.Notifier
import com.altatix.stubs.StandInChatModel
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class InvestigatorManagerTest {
    @TempDir
    lateinit var temp: Path

    /**
     * Every manager a test builds is recorded here so the AfterEach hook closes it.
     */
    private val managers = mutableListOf<InvestigatorManager>()
    /**
     * Notification titles in the order they arrive; the notifier appends them while holding a lock
     * on this list.
     */
    private val notes = mutableListOf<String>()

    @AfterEach
    fun close() = managers.forEach { it.close() }

    /**
     * A getter rather than a stored value, so the TempDir is read only after JUnit has injected
     * it.
     */
    private val folder: Path get() = temp.resolve("shop")

    /** A folder holding src/app/Cart.kt, opened, and a manager over it built as `create` builds it. */
    private fun manager(
        chat: ChatModel = StandInChatModel(),
        available: Boolean = true,
    ): Pair<InvestigatorManager, String> {
        Files.createDirectories(folder.resolve("src/app"))
        Files.writeString(folder.resolve("src/app/Cart.kt"), CART)
        val workspace = WorkspaceManager().apply { open(folder) }
        // available sets whether the settings report the model as usable; the 503 case builds a
        // manager with false.
        val models = AiModels(AiSettings(available = available, model = "stand-in"), chat)
        val notifier = Notifier { title, _ -> synchronized(notes) { notes += title } }
        // Cases are stored under temp/data, and the paging test opens data/investigations.db there
        // directly.
        val manager = DefaultInvestigatorManager.create(temp.resolve("data"), workspace, models, notifier)
        managers += manager
        // Requests name the workspace by this root string, so every test passes it back to the
        // manager.
        return manager to workspace.root.toString()
    }

    /** Starts an investigation of [CRASH] and waits until its run ends. */
    private suspend fun InvestigatorManager.investigate(root: String, issue: String = CRASH) = withTimeout(60_000) {
        val started = start(InvestigationRequest(root, issue))
        // Takes the first progress event for this job whose status has left "running", which is
        // the run's final state.
        live.first { it.jobId == started.id && it.status != "running" }
    }

    private suspend fun InvestigatorManager.case(root: String): String =
        checkNotNull(investigate(root).investigationId)

    @Test
    fun `scene matches a stack frame to its declaration`() = runBlocking {
        val (manager, root) = manager()
        // The frame app.Cart.total(Cart.kt:6) points at the check line, which lies inside total.
        // It therefore resolves to src/app/Cart.kt and to Cart.total.
        val scene = manager.scene(SceneRequest(root, CRASH))
        val frame = scene.frames.single()
        assertEquals("src/app/Cart.kt", frame.file)
        assertEquals("Cart.total", frame.inside)
        assertEquals(listOf("IllegalStateException"), scene.exceptions)
        assertEquals(1, scene.appFrames)
    }

    @Test
    fun `start files a case with every stage done`() = runBlocking {
        val (manager, root) = manager()
        // The extra lib.Util frame has no local file, so it adds a coverage note but no source
        // read.
        val progress = manager.investigate(root, CRASH + "    at lib.Util.sum(Util.kt:1)\n")
        assertEquals("done", progress.status, progress.reason)
        assertTrue(progress.stages.all { it.status == "done" }, progress.stages.toString())
        // The gather gap is saved with the case but is not counted as a part the checks left out.
        assertEquals("every citation checked", progress.stages.single { it.id == "verify" }.detail)
        // Only Cart.kt was read; the Util frame produced no read.
        assertEquals(listOf("Reading src/app/Cart.kt"), progress.reads)
        val case = manager.get(root, progress.investigationId!!)
        assertEquals("IllegalStateException", case.analysis.title)
        assertEquals("src/app/Cart.kt", case.analysis.rootCause?.file)
        assertTrue(case.evidence.any { it.kind == "read" })
        // The unmatched Util frame appears in the stored case's coverage instead.
        assertTrue(case.coverage.any { it.startsWith("Util.kt:1: no local source") }, case.coverage.toString())
        // Filing one case sends exactly one notification.
        assertEquals(listOf("Investigation filed"), notes)
    }

    @Test
    fun `stop cancels the running investigation and saves nothing`() = runBlocking {
        val asked = java.util.concurrent.CountDownLatch(1)
        // This model signals that it was called and then sleeps. That lets stop arrive while the
        // plan stage is waiting on the model. The error after the sleep is reached only if stop
        // never interrupted the call.
        val (manager, root) = manager(object : ChatModel {
            override fun doChat(request: ChatRequest): ChatResponse {
                asked.countDown()
                Thread.sleep(60_000)
                error("not stopped")
            }
        })
        val started = manager.start(InvestigationRequest(root, CRASH))
        // Stopping only after the model has been reached makes the cancellation hit a stage that
        // is in progress.
        asked.await()
        // stop reports true because a run was active for this root.
        assertEquals(mapOf("stopped" to true), manager.stop(root))
        val progress = withTimeout(10_000) { manager.live.first { it.jobId == started.id && it.status != "running" } }
        assertEquals("cancelled", progress.status)
        // The plan stage was interrupted mid-call, so it is reported as skipped.
        assertEquals("skipped", progress.stages.single { it.id == "plan" }.status)
        // A cancelled run files no case.
        assertEquals(emptyList<Any>(), manager.list(root, 0).investigations)
        // Nothing is running any more, so a second stop reports false.
        assertEquals(mapOf("stopped" to false), manager.stop(root))
    }

    @Test
    fun `list pages thirty cases at a time`() = runBlocking {
        val (manager, root) = manager()
        // Writes 31 cases straight into the manager's database file. use closes the repository
        // before the manager lists them.
        SqliteInvestigationRepository(temp.resolve("data/investigations.db")).use { repository ->
            repeat(31) {
                repository.save(
                    Investigation("case-$it", root, it.toLong(), "", "m", InvestigationAnalysis(title = "t$it"), emptyList(), emptyList(), InvestigationScene()),
                )
            }
        }
        val first = manager.list(root, 0)
        assertEquals(30, first.investigations.size)
        assertEquals("case-30", first.investigations.first().id)
        assertTrue(first.hasMore)
        // 31 cases make one full page of 30 plus one, so page 1 holds only case-0 and hasMore is
        // false.
        val second = manager.list(root, 1)
        assertEquals(listOf("case-0"), second.investigations.map { it.id })
        assertFalse(second.hasMore)
        // A negative page is rejected with status 400.
        assertEquals(400, assertThrows(InvestigationException::class.java) { runBlocking { manager.list(root, -1) } }.status)
    }

    @Test
    fun `get marks evidence current, then changed after the file is edited`() = runBlocking {
        val (manager, root) = manager()
        val id = manager.case(root)
        // Collects the status of every evidence item from Cart.kt. The status is fetched afresh
        // through get on each call, so an edit to the file shows up.
        val cart: suspend () -> Set<String?> = { manager.get(root, id).evidence.filter { it.file == "src/app/Cart.kt" }.map { it.status }.toSet() }
        assertEquals(setOf("current"), cart())
        // Appending a line changes the file's content, so the same evidence now reads "changed".
        Files.writeString(folder.resolve("src/app/Cart.kt"), "$CART// edited\n")
        assertEquals(setOf("changed"), cart())
    }

    @Test
    fun `delete removes the case`() = runBlocking {
        val (manager, root) = manager()
        val id = manager.case(root)
        // The first delete removes the case. After that get answers 404, and a repeated delete
        // reports false.
        assertEquals(mapOf("deleted" to true), manager.delete(root, id))
        assertEquals(404, assertThrows(InvestigationException::class.java) { runBlocking { manager.get(root, id) } }.status)
        assertEquals(mapOf("deleted" to false), manager.delete(root, id))
    }

    @Test
    fun `engage records a way of looking at a suspect`() = runBlocking {
        val (manager, root) = manager()
        val id = manager.case(root)
        // Records the way "read" for suspect 0. The review this returns equals the one that get
        // later returns with the case.
        val review = manager.engage(EngageRequest(root, id, 0, "read"))
        assertTrue(review.suspects.getValue(0).read)
        assertEquals(review, manager.get(root, id).review)
    }

    @Test
    fun `verdicts on every suspect close the case with a rank`() = runBlocking {
        val (manager, root) = manager()
        val id = manager.case(root)
        val suspects = manager.get(root, id).analysis.hypotheses.size
        // At least two suspects are needed, so that a single verdict leaves the case open.
        assertTrue(suspects > 1)
        val first = manager.verdict(VerdictRequest(root, id, 0, "confirmed", "sum goes negative"))
        assertEquals("open", first.status)
        // Ruling out every remaining suspect closes the case; last holds the review after the
        // final verdict.
        val last = (1 until suspects).map { manager.verdict(VerdictRequest(root, id, it, "ruled_out", "not on the path")) }.last()
        assertEquals("closed", last.status)
        assertEquals("Jōnin", last.rank?.name)
        // list also reports the case as closed.
        assertEquals("closed", manager.list(root, 0).investigations.single().status)
    }

    @Test
    fun `check marks the suspects it covers as checked`() = runBlocking {
        val (manager, root) = manager()
        val id = manager.case(root)
        // The observed text is stored trimmed.
        val review = manager.check(CheckRequest(root, id, 0, true, " reproduced "))
        assertEquals("reproduced", review.checks.getValue(0).observed)
        assertTrue(review.suspects.values.all { it.checked })
    }

    @Test
    fun `note keeps the team's case note`() = runBlocking {
        val (manager, root) = manager()
        val id = manager.case(root)
        // note returns the updated review, and get returns the same note afterwards.
        assertEquals("refunds carry negative quantities", manager.note(CaseNoteRequest(root, id, "refunds carry negative quantities")).note)
        assertEquals("refunds carry negative quantities", manager.get(root, id).review.note)
    }

    @Test
    fun `start and scene refuse what they cannot take`() = runBlocking {
        val (manager, root) = manager()
        // Runs a suspending call that must throw InvestigationException and returns that
        // exception's status.
        fun status(call: suspend () -> Any) = assertThrows(InvestigationException::class.java) { runBlocking { call() } }.status
        // One character over 128 KiB, which makes an issue too large.
        val big = "x".repeat(128 * 1024 + 1)
        // A blank issue is rejected with 400, while an oversized issue or a 501-character
        // deployment gets 413.
        assertEquals(400, status { manager.start(InvestigationRequest(root, " \n")) })
        assertEquals(413, status { manager.start(InvestigationRequest(root, big)) })
        assertEquals(413, status { manager.start(InvestigationRequest(root, CRASH, deployment = "d".repeat(501))) })
        assertEquals(413, status { manager.scene(SceneRequest(root, big)) })
        // Twenty-one pointed items, empty attachment data and an unknown model name each give 400.
        assertEquals(400, status { manager.start(InvestigationRequest(root, CRASH, pointed = List(21) { PointedCode("src", "src") })) })
        assertEquals(400, status { manager.start(InvestigationRequest(root, CRASH, attachments = listOf(MediaAttachment("a.log", "text/plain", "")))) })
        assertEquals(400, status { manager.start(InvestigationRequest(root, CRASH, model = "other")) })
        // A root with a trailing slash, or the folder above the workspace, does not name the open
        // workspace, so both get 409.
        assertEquals(409, status { manager.start(InvestigationRequest("$root/", CRASH)) })
        assertEquals(409, status { manager.scene(SceneRequest(temp.toString(), CRASH)) })
        // A second manager over the same folder, with the model reported unavailable, refuses to
        // start with 503.
        val (offline, offlineRoot) = manager(available = false)
        assertEquals(503, status { offline.start(InvestigationRequest(offlineRoot, CRASH)) })
    }

    companion object {
        val CART = """
            package app

            class Cart(private val items: List<Int>) {
                fun total(): Int {
                    val sum = items.sum()
                    check(sum >= 0) { "Cart total must not be negative" }
                    return sum
                }
            }
        """.trimIndent() + "\n"

        const val CRASH = "java.lang.IllegalStateException: Cart total must not be negative\n" +
            "    at app.Cart.total(Cart.kt:6)\n"
    }
}
