/*
 * Checks how InvestigationPipeline drives a list of stages through a StageReporter. It marks each
 * stage running and then done, and when a stage throws it marks that stage failed and rethrows the
 * same error. A cancellation passes up with no failed mark. The context's root check runs before
 * every stage and once more after the last. Fake stages record their ids in ran, the reporter
 * flattens every call into one string in marks, and checks counts root-check calls so one chosen
 * call can throw. These are shared fields, so a test that runs twice must clear them in between.
 */
package com.altatix.investigator.pipeline

import com.altatix.client.investigator.InvestigationRequest
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PipelineRulesTest {
    @TempDir
    lateinit var temp: Path

    /**
     * Every reporter call becomes one string; mark trims it, so an empty detail yields "a running"
     * rather than "a running " with a trailing space.
     */
    private val marks = mutableListOf<String>()
    private val ran = mutableListOf<String>()
    /**
     * failAt is compared after the increment, so failAt = 1 fails the first check and the default
     * 0 never fails.
     */
    private var checks = 0

    private val reporter = object : StageReporter {
        override fun mark(stage: String, status: String, detail: String) { marks += "$stage $status $detail".trim() }
        override fun read(what: String) { marks += "read $what" }
        override fun say(detail: String) { marks += "said $detail" }
    }

    /**
     * The id is recorded before the body runs, so a stage whose body throws still shows up in ran.
     */
    private fun stage(id: String, body: (StageReporter) -> Unit = {}) = object : InvestigationStage {
        override val id = id
        override suspend fun run(context: InvestigationContext, progress: StageReporter) { ran += id; body(progress) }
    }

    /** Runs [stages] with a root check that throws on its [failAt]th call. */
    private fun run(vararg stages: InvestigationStage, failAt: Int = 0) = runBlocking {
        // The temp folder is empty; the workspace is opened only because InvestigationContext
        // needs an index.
        val index = WorkspaceManager().apply { open(temp) }.index
        val context = InvestigationContext(InvestigationRequest("/r", "issue"), index, null, checkRoot = {
            if (++checks == failAt) throw IllegalStateException("ceased")
        })
        InvestigationPipeline(stages.toList()).run(context, reporter)
    }

    @Test
    fun `each stage is marked running then done and its say re-marks it running`() {
        run(stage("a") { it.say("looking"); it.read("A.kt") }, stage("b"))
        assertEquals(listOf("a running", "a running looking", "read A.kt", "a done", "b running", "b done"), marks)
        // Two stages give three checks: one before a, one before b and one after b.
        assertEquals(3, checks)
    }

    @Test
    fun `a failing stage is marked failed and its error ends the run`() {
        val boom = IllegalArgumentException("boom")
        val thrown = assertThrows(IllegalArgumentException::class.java) { run(stage("a"), stage("b") { throw boom }, stage("c")) }
        assertSame(boom, thrown)
        // c never starts, and b gets a failed mark with no detail instead of a done mark.
        assertEquals(listOf("a running", "a done", "b running", "b failed"), marks)
        assertEquals(listOf("a", "b"), ran)
    }

    @Test
    fun `cancellation climbs without the failed mark`() {
        assertThrows(CancellationException::class.java) { run(stage("a") { throw CancellationException("stop") }, stage("b")) }
        // Only the running mark exists: no done, no failed, and b never runs.
        assertEquals(listOf("a running"), marks)
        assertEquals(listOf("a"), ran)
    }

    @Test
    fun `the root check before each stage and after the last ends the run`() {
        // The first check, before a, passes; the second, before b, throws, so b is never marked or
        // run.
        assertThrows(IllegalStateException::class.java) { run(stage("a"), stage("b"), failAt = 2) }
        assertEquals(listOf("a running", "a done"), marks)
        assertEquals(listOf("a"), ran)
        marks.clear(); ran.clear(); checks = 0
        // A cease during the last stage still fails the run once that stage is done.
        assertThrows(IllegalStateException::class.java) { run(stage("a"), stage("b"), failAt = 3) }
        // failAt = 3 is the check after b, so both stages finish with done marks before the run
        // throws.
        assertEquals(listOf("a running", "a done", "b running", "b done"), marks)
    }
}
