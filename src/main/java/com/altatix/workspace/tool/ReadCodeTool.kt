/*
 * Agent tool that reads a file's current text through the index, so only indexed paths can be
 * read. It clamps the requested range to the file and to Tools.MAX_LINES, and returns the lines
 * numbered with their real line numbers. It also names the smallest declaration holding the whole
 * range and, when lines remain, says where to continue.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.investigator.evidence.Outlines
import com.altatix.investigator.prompt.AnalysisPrompt
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Shows lines of a file of the open folder, numbered, at most [Tools.MAX_LINES] at a time. */
class ReadCodeTool(private val workspace: WorkspaceManager) : AgentTool {
    override val name = "read_code"
    override val effect = ToolEffect.READS
    override val specification: ToolSpecification = ToolSpecification.builder()
        .name(name)
        .description("Read a file of the open folder, or lines of it, numbered. Without lines it shows the file from its start.")
        .parameters(
            JsonObjectSchema.builder()
                .addStringProperty("path", "the file's path from the folder's root")
                .addIntegerProperty("start", "first line to show (1-based)")
                .addIntegerProperty("end", "last line to show")
                .required("path")
                .build(),
        )
        .build()

    override suspend fun call(toolCall: ToolCall): ToolResult {
        val path = Tools.text(toolCall, "path")
        // index.file throws for a path outside the index, which fails the call instead of reading
        // any other file.
        val index = workspace.index
        // A final newline ends the last line; it does not start another.
        val lines = runInterruptible(Dispatchers.IO) { String(index.file(path), Charsets.UTF_8).removeSuffix("\n").lines() }
        // lines() always yields at least one line, even for an empty file, so the range
        // 1..lines.size is never empty. start 0 becomes 1, and start 999 on a 50-line file becomes
        // 50.
        val start = (Tools.number(toolCall, "start") ?: 1).coerceIn(1, lines.size)
        // end stays between start and the smaller of the file's end and start + 399; start 100
        // with no end on a 1000-line file shows 100-499.
        val end = (Tools.number(toolCall, "end") ?: lines.size).coerceIn(start, minOf(lines.size, start + Tools.MAX_LINES - 1))
        // The smallest declaration that holds every line shown names the location.
        val around = runCatching { index.outline(path) }.getOrDefault(emptyList())
            .filter { it.startLine <= start && end <= it.endLine }
            .minByOrNull { it.endLine - it.startLine }
        // The label is null when no declaration holds the whole range, such as a range that
        // crosses two functions.
        val shown = CodeLocation(path, start, end, around?.let(Outlines::label))
        val more = if (end < lines.size) "\n(${lines.size - end} more lines; ask from line ${end + 1} to read on.)" else ""
        return ToolResult(
            AnalysisPrompt.numbered(lines.subList(start - 1, end).joinToString("\n"), start) + more,
            outputs = listOf(ToolOutput("locations", listOf(shown))),
        )
    }
}
