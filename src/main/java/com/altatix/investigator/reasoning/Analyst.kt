package com.altatix.investigator.reasoning

import com.altatix.ai.AiModels
import com.altatix.ai.agent.AuthorRequest
import com.altatix.ai.agent.ReadingAuthor
import com.altatix.ai.agent.ToolRead
import com.altatix.client.Json
import com.altatix.client.investigator.InvestigationAnalysis
import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.client.investigator.InvestigationScene
import com.altatix.investigator.InvestigationException
import com.altatix.investigator.InvestigationLimits
import com.altatix.investigator.prompt.AnalysisPrompt
import com.altatix.workspace.CodeIndex

/**
 * The analyst runs the investigation: it asks the model to reason over the
 * evidence, exploring the source on demand, then validates the answer against
 * the evidence it actually read and repairs it once if anything fails.
 */
internal class Analyst(
  private val models: AiModels,
  private val gateway: ModelGateway,
  private val index: CodeIndex,
  private val tools: InvestigationTools,
  private val rounds: Int = InvestigationLimits.ANALYSIS_ROUNDS,
) {

  /**
   * What reasoning produced: the findings the model reached and the evidence it read to do so.
   * [coverage] holds only what the checks left out; the caller keeps the coverage it passed in.
   */
  data class Result(
    val analysis: InvestigationAnalysis,
    val read: List<InvestigationEvidence>,
    val coverage: List<String>,
    val repaired: Boolean,
  )

  /** Notified so the assistant can show what the model is actually doing while it reasons. */
  interface Listener {
    /** The model looked something up. [what] describes what it went looking for. */
    fun read(what: String) {}

    /** The first answer was not usable, and the model is being asked once more. */
    fun repairing(problems: List<String>) {}
  }

  suspend fun analyze(
    deployment: String,
    scene: InvestigationScene,
    evidence: List<InvestigationEvidence>,
    coverage: List<String>,
    listener: Listener = object : Listener {},
  ): Result {
    val ledger = EvidenceLedger(index, evidence)
    val input = AnalysisPrompt.input(deployment, scene, evidence, coverage)
    val author = ReadingAuthor(models, wording = AnalysisPrompt.WORDING)
    val reply = author.draft(
      AuthorRequest(AnalysisPrompt.SYSTEM, input, rounds, tools.tools(ledger), AnalysisPrompt.PLAYBOOK),
      {},
      { listener.read(describe(it)) },
    )

    // Taken after the draft so it includes everything the model fetched through the tools, and the
    // validator accepts citations to that evidence as well as to the evidence given up front.
    val read = ledger.items()
    val validator = AnalysisValidator(evidence + read)
    gateway.guard(reply)
    // Unreadable or mis-shaped JSON becomes null rather than throwing, so it goes to the single
    // repair attempt.
    var analysis = ModelGateway.json(reply)
      ?.let { runCatching { Json.mapper.readValue(it, InvestigationAnalysis::class.java) }.getOrNull() }
      ?.let(validator::normalize)
    var problems = analysis?.let(validator::problems)
    // The `!!` holds because `||` only reaches it when the analysis parsed.
    val repaired = analysis == null || !problems!!.none

    if (repaired) {
      val asked = problems?.all
        ?: listOf("The answer was not a readable JSON object of the shape asked for.")
      listener.repairing(asked)
      val repair = AnalysisPrompt.repair(input, read, reply, asked)
      // The repair is one plain ask with no tools, so it can only cite evidence already read in
      // the first pass.
      val second = gateway.ask(AnalysisPrompt.SYSTEM, repair).also(gateway::guard)
      analysis = ModelGateway.json(second)
        ?.let { runCatching { Json.mapper.readValue(it, InvestigationAnalysis::class.java) }.getOrNull() }
        ?.let(validator::normalize)
        ?: throw InvestigationException(502,
          "The model did not return a readable investigation, even when asked again. " +
            "Nothing was saved; try again.")
      problems = validator.problems(analysis)
    }

    // Only fatal problems reject the result; the others are left to sanitize.
    val fatal = problems.fatal
    if (fatal.isNotEmpty()) {
      throw InvestigationException(502,
        "The model's findings cited evidence it was not given or left out required parts, " +
          "even when asked again. No unsupported result was saved; try again.")
    }
    // The notes from sanitize are returned as the result's coverage.
    val (clean, notes) = validator.sanitize(analysis)
    return Result(clean, read, notes, repaired)
  }

  companion object {
    /** What the model most recently looked at, read from the tool call it just made. */
    fun describe(read: ToolRead): String {
      // Malformed arguments give no values, so only the verb is shown.
      val values = runCatching {
        Json.mapper.readTree(read.arguments).properties()
          .map { it.value.let { v -> if (v.isString) v.asString() else v.toString() } }
      }.getOrDefault(emptyList())
      val verb = when (read.tool) {
        "read_code" -> "Reading"
        "search_code" -> "Searching"
        "find_references" -> "Finding who uses"
        "find_tests" -> "Finding tests for"
        "git_history" -> "Reading the history of"
        else -> read.tool
      }
      // For example, read_code with {"path":"a.kt","line":3} gives "Reading a.kt 3". Trim drops
      // the trailing space when there are no values.
      return "$verb ${values.joinToString(" ")}".trim()
    }
  }
}
