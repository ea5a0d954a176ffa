/*
 * Agent tool that runs git blame over a line range of one file in the open folder, away from the
 * calling coroutine's thread. Each blamed group is formatted as a short sha, author, UTC day and
 * line range with count, followed by the commit's subject and body. root is a function, so each
 * call sees the folder that is open at that moment. The output also carries one code location
 * spanning the lowest to the highest blamed line.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.git.GitRepository
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Shows who last changed lines of a file and why: git blame of the open folder. */
class GitHistoryTool(private val root: () -> Path?) : AgentTool {
    override val name = "git_history"
    override val effect = ToolEffect.READS
    override val specification: ToolSpecification = ToolSpecification.builder()
        .name(name)
        .description("Show the commits that last changed lines of a file (git blame): author, date, message.")
        .parameters(
            JsonObjectSchema.builder()
                .addStringProperty("path", "the file's path from the folder's root")
                .addIntegerProperty("start", "first line (1-based; default 1)")
                .addIntegerProperty("end", "last line (default the file's end)")
                .required("path")
                .build(),
        )
        .build()

    override suspend fun call(toolCall: ToolCall): ToolResult {
        val path = Tools.text(toolCall, "path")
        val folder = root() ?: return ToolResult.error("No folder is open.")
        // Missing bounds default to the whole file, start 1 and end Int.MAX_VALUE, and are passed
        // to blame as given.
        val start = Tools.number(toolCall, "start") ?: 1
        val end = Tools.number(toolCall, "end") ?: Int.MAX_VALUE
        // runInterruptible runs the blocking git work on the IO dispatcher and interrupts it if
        // the coroutine is cancelled; use closes the repository after blame.
        val blamed = runInterruptible(Dispatchers.IO) {
            GitRepository.shared(folder).use { it.blame(path, start, end) }
        } ?: return ToolResult.error("git cannot blame $path.")
        // A null result has already been reported as an error, so an empty list here means no
        // lines fell in the range.
        if (blamed.isEmpty()) return ToolResult("No lines of $path in that range.")
        val text = blamed.joinToString("\n\n") { blame ->
            val date = blame.time?.let { Instant.ofEpochMilli(it).atOffset(ZoneOffset.UTC).toLocalDate().toString() }
            "${blame.sha?.take(10) ?: "uncommitted"} · ${blame.author ?: "-"} · ${date ?: "-"} · lines " +
                "${blame.lines.first()}-${blame.lines.last()} (${blame.lines.size})\n${blame.subject}" +
                blame.body.takeIf { it.isNotBlank() }?.let { "\n$it" }.orEmpty()
        }
        // The location covers every group's lines, gaps included.
        val lines = blamed.flatMap { it.lines }
        val shown = CodeLocation(path, lines.min(), lines.max())
        return ToolResult(text, outputs = listOf(ToolOutput("locations", listOf(shown))))
    }
}
