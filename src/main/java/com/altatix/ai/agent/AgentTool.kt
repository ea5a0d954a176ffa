/*
 * Sets the contract between the reading loop and its tools. A tool is found by its name, described
 * to the model by its specification, and called with the model's parsed arguments. It answers a
 * ToolResult whose text goes back to the model. ToolRead is the lighter record reported to the app
 * for each call.
 */
package com.altatix.ai.agent

import dev.langchain4j.agent.tool.ToolSpecification
import tools.jackson.databind.JsonNode

/** A tool a model may call while it works. */
interface AgentTool {
    /**
     * ReadingAuthor looks tools up by this name, so two tools with the same name leave only the
     * later one callable.
     */
    val name: String

    /** What the model is told of the tool and its arguments. */
    val specification: ToolSpecification

    val effect: ToolEffect

    suspend fun call(toolCall: ToolCall): ToolResult
}

/** Whether a tool [acts] on the world or only reads it. */
data class ToolEffect(val acts: Boolean) {
    companion object {
        /**
         * The effect of a tool that changes nothing.
         */
        val READS = ToolEffect(acts = false)
    }
}

/** One call the model made, with its parsed [arguments]. */
data class ToolCall(val id: String, val name: String, val arguments: JsonNode)

enum class ToolStatus { SUCCESS, ERROR }

/** What a tool answers the model ([text]) and what it hands the app beside it ([outputs]). */
data class ToolResult(
    val text: String,
    val status: ToolStatus = ToolStatus.SUCCESS,
    val outputs: List<ToolOutput> = emptyList(),
) {
    companion object {
        /**
         * A result the model should read as a failed call. In ReadingAuthor only [text] is sent
         * back to the model.
         */
        fun error(text: String) = ToolResult(text, ToolStatus.ERROR)
    }
}

/** A typed value a tool hands the app, such as the "locations" it showed. */
data class ToolOutput(val kind: String, val value: Any?)

/** A tool call as the app reports it while the model works: the tool and its JSON arguments. */
data class ToolRead(val tool: String, val arguments: String)
