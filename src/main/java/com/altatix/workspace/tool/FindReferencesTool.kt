/*
 * Agent tool that resolves a name to declarations through a ranked index search and keeps only
 * those whose name or Outlines label equals the argument exactly. It then lists every declaration
 * that has a call link into any of them, both as text and as code locations.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.investigator.evidence.Outlines
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.agent.tool.ToolSpecification

/** Lists the declarations that call a declaration, by the index's call links. */
class FindReferencesTool(private val workspace: WorkspaceManager) : AgentTool {
    override val name = "find_references"
    override val effect = ToolEffect.READS
    override val specification: ToolSpecification = ToolSpecification.builder()
        .name(name)
        .description("Find the declarations that call a function or use a type, given its name (`total` or `Cart.total`).")
        .parameters(Tools.BY_NAME)
        .build()

    override suspend fun call(toolCall: ToolCall): ToolResult {
        val name = Tools.text(toolCall, "name")
        // The index is read once per call, so a folder opened meanwhile does not mix two indexes.
        val index = workspace.index
        // Only the top MAX_TARGETS hits are considered, and they are then filtered to an exact
        // name or label match, so other declarations that rank high are dropped.
        val targets = index.search(name, MAX_TARGETS).hits.mapNotNull { it.symbolId?.let(index::node) }
            .filter { it.name == name || Outlines.label(it) == name }
        if (targets.isEmpty()) return ToolResult("No declaration named $name is in the index.")
        // Callers of several targets that share the name are merged, keeping the first entry for
        // each id.
        val callers = targets.flatMap { target -> index.edges(target.id, false).mapNotNull { index.node(it.from) } }
            .distinctBy { it.id }
        if (callers.isEmpty()) return ToolResult("Nothing in the index calls $name.")
        val found = callers.map { CodeLocation(it.file, it.startLine, it.endLine, Outlines.label(it)) }
        val text = found.joinToString("\n") { "${it.file}:${it.startLine}-${it.endLine} ${it.label} calls $name" }
        return ToolResult(text, outputs = listOf(ToolOutput("locations", found)))
    }

    companion object {
        const val MAX_TARGETS = 20
    }
}
