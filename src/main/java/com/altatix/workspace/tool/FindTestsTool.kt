/*
 * Agent tool that passes a name to TestFinder and lists the innermost test declarations it finds,
 * at most TestFinder.MAX_TESTS, each as file:start-end and label, also returned as code locations.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.investigator.evidence.Outlines
import com.altatix.workspace.TestFinder
import dev.langchain4j.agent.tool.ToolSpecification

/** Lists the tests that name a declaration. */
class FindTestsTool(private val finder: TestFinder) : AgentTool {
    override val name = "find_tests"
    override val effect = ToolEffect.READS
    override val specification: ToolSpecification = ToolSpecification.builder()
        .name(name)
        .description("Find the tests that name a function or type, given its name (`total` or `Cart.total`).")
        .parameters(Tools.BY_NAME)
        .build()

    override suspend fun call(toolCall: ToolCall): ToolResult {
        // Throws IllegalArgumentException when name is missing, not a string, or blank.
        val name = Tools.text(toolCall, "name")
        // Uses the default limit; the finder looks only for the text after the last dot.
        val tests = finder.find(name)
        if (tests.isEmpty()) return ToolResult("No test names $name.")
        val found = tests.map { CodeLocation(it.file, it.startLine, it.endLine, Outlines.label(it)) }
        val text = found.joinToString("\n") { "${it.file}:${it.startLine}-${it.endLine} ${it.label}" }
        return ToolResult(text, outputs = listOf(ToolOutput("locations", found)))
    }
}
