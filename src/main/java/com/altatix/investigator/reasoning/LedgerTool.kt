package com.altatix.investigator.reasoning

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.client.response.CodeLocation

/**
 * Records the places a tool shows as evidence.
 *
 * When the wrapped tool returns code locations, they are recorded in the ledger and the evidence
 * ids are prepended to the tool's own text so the model can cite them.
 *
 * A tool that acts is refused.
 */
class LedgerTool(
  private val inner: AgentTool,
  private val ledger: EvidenceLedger,
) : AgentTool by inner {

  init {
    require(!inner.effect.acts) { "The investigator never offers a tool that changes anything: ${inner.name}" }
  }

  override suspend fun call(toolCall: ToolCall): ToolResult {
    val result = inner.call(toolCall)
    // Only the first output of kind "locations" is read. A value that is not a list, and any item
    // that is not a CodeLocation, is dropped.
    val places = result.outputs.firstOrNull { it.kind == "locations" }?.value
      ?.let { it as? List<*> }.orEmpty()
      .filterIsInstance<CodeLocation>()

    // A failure, or a result with no locations in it, is returned unchanged.
    if (result.status != ToolStatus.SUCCESS || places.isEmpty()) return result

    // Argument values joined by spaces: strings go in bare, other values as their JSON text.
    val what = toolCall.arguments.properties().joinToString(" ") { (_, node) ->
      if (node.isString) node.asString() else node.toString()
    }
    val cited = ledger.record(inner.name, what, places)
    // No ids came back, so there is nothing to cite and the text stays as it was.
    if (cited.isEmpty()) return result

    // Each place reads as file:start-end. A.kt lines 10 to 24 gives A.kt:10-24.
    val header = "Evidence ids for what this shows (cite them): " +
      cited.joinToString("; ") { (id, at) -> "$id = ${at.file}:${at.startLine}-${at.endLine}" }
    return result.copy(header + "\n\n" + result.text)
  }
}
