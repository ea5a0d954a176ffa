/*
 * Agent tool that passes a query and a clamped limit to CodeIndex.search and lists each hit as
 * file:start-end plus the declaration's label, also returned as code locations. The index is taken
 * once per call.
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
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** Ranks the open folder's declarations for a query and lists where they are. */
class SearchCodeTool(private val workspace: WorkspaceManager) : AgentTool {
    override val name = "search_code"
    override val effect = ToolEffect.READS
    override val specification: ToolSpecification = ToolSpecification.builder()
        .name(name)
        .description("Find declarations in the open folder by name or by words in their code. Lists each with its file and lines.")
        .parameters(
            JsonObjectSchema.builder()
                .addStringProperty("query", "names or words to look for")
                .addIntegerProperty("limit", "most declarations to list (default 8, at most 20)")
                .required("query")
                .build(),
        )
        .build()

    override suspend fun call(toolCall: ToolCall): ToolResult {
        val query = Tools.text(toolCall, "query")
        // A missing or non-numeric limit means 8, and other values are clamped to 1..20, so 0
        // gives 1 and 50 gives 20.
        val limit = (Tools.number(toolCall, "limit") ?: 8).coerceIn(1, 20)
        val index = workspace.index
        // A hit whose id does not resolve to a node gets a null label and is shown without one.
        val found = index.search(query, limit).hits.map { hit ->
            CodeLocation(hit.file, hit.startLine, hit.endLine, hit.symbolId?.let(index::node)?.let(Outlines::label))
        }
        // This also answers a query with no usable words, such as single letters, because search
        // then returns nothing.
        if (found.isEmpty()) return ToolResult("No declaration matches '$query'.")
        // trim drops the trailing space that is left when the label is empty.
        val text = found.joinToString("\n") { "${it.file}:${it.startLine}-${it.endLine} ${it.label.orEmpty()}".trim() }
        return ToolResult(text, outputs = listOf(ToolOutput("locations", found)))
    }
}
