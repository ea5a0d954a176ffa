package com.altatix.investigator.reasoning

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.client.investigator.*
import com.altatix.client.response.CodeLocation
import com.altatix.investigator.InvestigationException
import com.altatix.investigator.evidence.Hashes
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReasoningRulesTest {
    @TempDir
    lateinit var temp: Path

    /**
     * Each call rewrites A.kt as lines l1 to l5 and opens the temp folder again, giving a fresh
     * index.
     */
    private fun index() = WorkspaceManager().apply {
        Files.writeString(temp.resolve("A.kt"), "l1\nl2\nl3\nl4\nl5")
        open(temp)
    }.index

    @Test
    fun `ledger numbers fresh reads past the highest E id and keeps one id per slice`() = runBlocking {
        // The highest parsable id is E7, so the first fresh read becomes E8; E99x is not E
        // followed by a number and does not count.
        val ledger = EvidenceLedger(index(), listOf(
            InvestigationEvidence("E3", "source", "A", "l1\nl2", "A.kt", 1, 2),
            InvestigationEvidence("E7", "reported", "r", "x"),
            InvestigationEvidence("E99x", "reported", "r", "x"),
        ))
        val slice = CodeLocation("A.kt", 3, 4)
        assertEquals(listOf("E3", "E8"), ledger.record("read_code", "A.kt 3", listOf(CodeLocation("A.kt", 1, 1), slice, slice)).map { it.first })
        // Recording a slice already held returns its existing id even from another tool.
        assertEquals("E8", ledger.record("search_code", "q", listOf(slice)).single().first)
        assertEquals("E9", ledger.record("read_code", "A.kt", listOf(CodeLocation("A.kt", 5, 5))).single().first)
        // items() returns only the ledger's own reads, never the evidence it was built with.
        val read = ledger.items().first()
        assertEquals(listOf("E8", "E9"), ledger.items().map { it.id })
        assertEquals("l3\nl4", read.text)
        assertEquals(Hashes.sha256(Files.readAllBytes(temp.resolve("A.kt"))), read.hash)
        assertEquals("Read by the model: read_code A.kt 3", read.why)
    }

    @Test
    fun `ledger drops slices out of range or in unreadable files without using an id`() = runBlocking {
        val ledger = EvidenceLedger(index(), emptyList())
        val bad = listOf(CodeLocation("A.kt", 0, 1), CodeLocation("A.kt", 4, 6), CodeLocation("A.kt", 3, 2), CodeLocation("B.kt", 1, 1))
        // Start 0, end 6 past a five-line file, start after end, and an unknown file are all
        // dropped. With no E ids given, the one good slice gets E1.
        assertEquals(listOf("E1"), ledger.record("read_code", "", bad + CodeLocation("A.kt", 2, 2)).map { it.first })
        assertEquals(1, ledger.items().size)
    }

    private val evidence = listOf(
        InvestigationEvidence("E0", "reported", "Submitted issue", "boom"),
        InvestigationEvidence("E1", "source", "total", CART, "Cart.kt", 10, 13),
        InvestigationEvidence("E2", "history", "History", "abc fix", "Cart.kt", 10, 13),
    )
    private val validator = AnalysisValidator(evidence)
    private val good = InvestigationAnalysis(
        title = "t", summary = "s",
        rootCause = InvestigationRootCause("sum goes negative", listOf("E1"), "Cart.kt", 11),
        steps = listOf(InvestigationStep("trigger", "t", "e", listOf("E0", "E1"), listOf(11))),
        hypotheses = listOf(InvestigationHypothesis("h", "r", "", listOf("E1"), "test", "leading")),
        fix = InvestigationFix("f", "w", listOf(InvestigationFixChange("E1", "return sum", "return 0"))),
        checks = listOf(InvestigationCheck("c", "d", "x", listOf(0))),
        unknowns = listOf("u"),
    )

    @Test
    fun `problems split fatal from minor`() {
        assertTrue(validator.problems(good).none)
        val fatal = validator.problems(good.copy(
            title = " ", summary = "", checks = emptyList(), unknowns = listOf(""),
            steps = listOf(InvestigationStep("trigger", "t", "e", emptyList()), InvestigationStep("trigger", "t", "e", listOf("E9"))),
        ))
        // The blank title and summary, empty checks, blank unknown, uncited step and the step
        // citing E9 make six fatal findings.
        assertEquals(6, fatal.fatal.size, fatal.fatal.toString())
        assertTrue(fatal.fatal.any { "cites E9" in it })
        assertEquals(emptyList<String>(), fatal.minor)

        val minor = validator.problems(good.copy(
            rootCause = InvestigationRootCause("x", listOf("E0"), "Cart.kt", 12),
            steps = listOf(InvestigationStep("cause", "t", "e", listOf("E1", "E1"), listOf(9))),
            hypotheses = listOf(InvestigationHypothesis("h", "r", "", listOf("E1"), "test", "1")),
            checks = listOf(InvestigationCheck("c", "d", "x", listOf(1))),
            fix = InvestigationFix("f", "w", listOf(
                InvestigationFixChange("E1", "nope", "x"), InvestigationFixChange("E1", "sum", "x"), InvestigationFixChange("E2", "abc", "x"),
            )),
        ))
        assertEquals(emptyList<String>(), minor.fatal)
        listOf("twice", ".kind", ".lines", ".standing", "checks[0].hypotheses", "must cite source", "file and line",
            "[0].before", "found 3 times", "[2].evidence").forEach { word -> assertTrue(minor.minor.any { word in it }, word) }
    }

    @Test
    fun `sanitize drops unsupported claims and falls back to neutral values`() {
        assertEquals(good to emptyList<String>(), validator.sanitize(good))
        val (clean, notes) = validator.sanitize(good.copy(
            rootCause = InvestigationRootCause("x", listOf("E0")),
            steps = listOf(InvestigationStep("cause", "t", "e", listOf("E1", "E1"), listOf(11, 20))),
            hypotheses = listOf(InvestigationHypothesis("h", "r", "", listOf("E1"), "test", "sure")),
            checks = listOf(InvestigationCheck("c", "d", "x", listOf(0, 1, -1, 0))),
            fix = InvestigationFix("f", "w", listOf(InvestigationFixChange("E1", "nope", "x"))),
        ))
        // The root cause backed only by reported E0 and the fix whose before text is not in E1 are
        // both dropped, one note each.
        assertNull(clean.rootCause)
        assertNull(clean.fix)
        assertEquals(2, notes.size)
        assertEquals(InvestigationStep("propagation", "t", "e", listOf("E1"), listOf(11)), clean.steps.single())
        assertEquals("possible", clean.hypotheses.single().standing)
        // Hypothesis refs 1 and -1 are out of range for one hypothesis, and the repeated 0
        // collapses.
        assertEquals(listOf(0), clean.checks.single().hypotheses)
        // A supported root cause keeps its statement but loses a location outside its evidence.
        val moved = validator.sanitize(good.copy(rootCause = InvestigationRootCause("x", listOf("E1"), "Cart.kt", 40))).first
        assertEquals(InvestigationRootCause("x", listOf("E1")), moved.rootCause)
    }

    @Test
    fun `normalize cleans ids and locates a fix from the cited text`() {
        // Normalization trims text, lowercases kinds and standings, and uppercases evidence ids.
        val out = validator.normalize(good.copy(
            title = " t ",
            steps = listOf(InvestigationStep(" Trigger ", "t", "e", listOf(" e1 "))),
            hypotheses = listOf(InvestigationHypothesis("h", "r", "", listOf("e1"), "test", "Leading ")),
            rootCause = InvestigationRootCause("x", listOf(" e1")),
            fix = InvestigationFix("f", "w", listOf(
                InvestigationFixChange(" e1 ", "11 |     val sum = items.sum()\n12 |     return sum", "12 | return 0", line = 99),
                InvestigationFixChange("E1", "absent", "x", line = 5),
            )),
        ))
        assertEquals("t", out.title)
        assertEquals(InvestigationStep("trigger", "t", "e", listOf("E1")), out.steps.single())
        assertEquals("leading", out.hypotheses.single().standing)
        assertEquals(listOf("E1", "E1"), out.hypotheses.single().evidence + out.rootCause!!.evidence)
        // The "N | " prefixes are stripped from before and after. The line comes from where the
        // before text starts in E1, 11, replacing 99, and the file comes from E1. Text not found
        // still gets the file but a null line.
        assertEquals(
            listOf(InvestigationFixChange("E1", "    val sum = items.sum()\n    return sum", "return 0", "Cart.kt", 11),
                InvestigationFixChange("E1", "absent", "x", "Cart.kt", null)),
            out.fix!!.changes,
        )
    }

    /**
     * Replies are returned in order, and removeFirst throws on an empty queue, so an unplanned
     * extra call fails the test.
     */
    private class Replies(vararg texts: String) : ChatModel {
        val queue = ArrayDeque(texts.toList())
        var calls = 0
        override fun doChat(request: ChatRequest): ChatResponse {
            calls++
            return ChatResponse.builder().aiMessage(AiMessage.from(queue.removeFirst())).build()
        }
    }

    private fun analyze(model: Replies, listener: Analyst.Listener = object : Analyst.Listener {}) = runBlocking {
        val models = AiModels(AiSettings(available = true, model = "m"), model)
        // No tools and one round, so each answer comes straight from the queued text.
        Analyst(models, ModelGateway(models), index(), InvestigationTools.NONE, rounds = 1)
            .analyze("prod", InvestigationScene(), evidence, emptyList(), listener)
    }

    @Test
    fun `an unreadable first answer gets exactly one repair`() {
        val asked = mutableListOf<List<String>>()
        val model = Replies("not json", GOOD)
        val result = analyze(model, object : Analyst.Listener {
            override fun repairing(problems: List<String>) { asked += problems }
        })
        assertTrue(result.repaired)
        assertEquals("Cart total", result.analysis.title)
        assertEquals(2, model.calls)
        // repairing is called once, with the problems of the unreadable first answer.
        assertEquals(1, asked.size)
    }

    @Test
    fun `a good first answer is not repaired`() {
        val model = Replies(GOOD)
        assertFalse(analyze(model).repaired)
        assertEquals(1, model.calls)
    }

    @Test
    fun `a repair that is unreadable or still fatal is a 502`() {
        // The second reply is either unreadable or GOOD with its unknowns emptied, which the
        // validator treats as fatal; neither gets a further try.
        for (second in listOf("still not json", GOOD.replace("\"u\"", ""))) {
            val model = Replies("not json", second)
            assertEquals(502, assertThrows(InvestigationException::class.java) { analyze(model) }.status)
            assertEquals(2, model.calls)
        }
    }

    companion object {
        const val CART = "fun total(): Int {\n    val sum = items.sum()\n    return sum\n}"
        /**
         * GOOD's root cause cites E1 with no location, its one symptom step cites E0, and its
         * check names no hypotheses.
         */
        const val GOOD = """{"title":"Cart total","summary":"s","rootCause":{"statement":"x","evidence":["E1"]},
            "steps":[{"kind":"symptom","title":"t","explanation":"e","evidence":["E0"]}],
            "checks":[{"title":"c","detail":"d","expected":"x"}],"unknowns":["u"]}"""
    }
}
