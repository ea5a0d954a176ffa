/*
 * Runs a model in rounds over a growing message list: the system text with standing instructions,
 * then the input, then each reply and the results of its tool calls. The tool calls of one round
 * run concurrently. Their results are added in request order before the next round. Failures
 * inside a tool become error text for the model, while cancellation still stops the whole draft.
 */
package com.altatix.ai.agent

import com.altatix.ai.AiModels
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * How a reading loop speaks to its model: the purpose [key] its calls are made under, what it
 * writes ([direction]), the note sent on the last round, and the instructions that follow the
 * system text, given the rounds, the tools' names and the playbook.
 */
data class LoopWording(
    val key: String,
    val direction: String,
    val onLastRound: String,
    val standingInstructions: (rounds: Int, tools: List<String>, playbook: String) -> String,
)

/** One piece of writing: the system text, the input, how many [rounds] the model gets and its tools. */
data class AuthorRequest(
    val system: String,
    val input: String,
    val rounds: Int,
    val tools: List<AgentTool>,
    val playbook: String = "",
)

/**
 * Lets a model read with tools before it writes. Tools are offered for `rounds - 1` rounds; the
 * tool calls of one round run side by side; a reply without tool calls is the answer. The last
 * round sends [LoopWording.onLastRound] without tools and takes the model's text.
 */
class ReadingAuthor(
    private val models: AiModels,
    private val wording: LoopWording,
) {
    /**
     * Returns the model's answer. [onText] receives any non-blank text the model writes beside its
     * tool calls, and [onRead] receives each call whose arguments parse, before the call runs.
     * With rounds = 3 the model gets two rounds with tools and then a final one without. With
     * rounds of 1 or less no tool round runs, and the onLastRound note is sent at once.
     */
    suspend fun draft(
        request: AuthorRequest,
        onText: (String) -> Unit,
        onRead: (ToolRead) -> Unit,
    ): String {
        // associateBy keeps the last tool of a repeated name.
        val tools = request.tools.associateBy { it.name }
        val system = request.system + "\n\n" +
            wording.standingInstructions(request.rounds, request.tools.map { it.name }, request.playbook)
        val messages = mutableListOf<ChatMessage>(SystemMessage.from(system), UserMessage.from(request.input))
        repeat(request.rounds - 1) {
            val chat = ChatRequest.builder().messages(messages)
            // With no tools, no specifications are sent, so the first reply has no tool calls and
            // becomes the answer.
            if (tools.isNotEmpty()) chat.toolSpecifications(request.tools.map { it.specification })
            val reply = models.chat(wording.key, chat.build()).aiMessage()
            // The return leaves draft itself, since repeat is inline. A reply with no text answers
            // "".
            if (!reply.hasToolExecutionRequests()) return reply.text().orEmpty()
            reply.text()?.takeIf { it.isNotBlank() }?.let(onText)
            // The reply with its tool requests must come before their results, so that each result
            // follows the request it answers.
            messages += reply
            messages += coroutineScope {
                // awaitAll keeps the order of the requests, not the order of finishing. run turns
                // ordinary exceptions into error results, so one failing tool does not cancel the
                // others.
                reply.toolExecutionRequests().map { call -> async { run(tools, call, onRead) } }.awaitAll()
            }
        }
        // The final request carries no tool specifications, so the model can only answer in text.
        messages += UserMessage.from(wording.onLastRound)
        return models.chat(wording.key, ChatRequest.builder().messages(messages).build()).aiMessage().text().orEmpty()
    }

    /** Runs one call; an unknown tool, unreadable arguments or a failing tool answer the model with an error. */
    private suspend fun run(
        tools: Map<String, AgentTool>,
        call: ToolExecutionRequest,
        onRead: (ToolRead) -> Unit,
    ): ToolExecutionResultMessage {
        // Missing or blank arguments are read as an empty object.
        val arguments = call.arguments().orEmpty().ifBlank { "{}" }
        val tool = tools[call.name()]
        val result = when {
            tool == null -> ToolResult.error("There is no tool named ${call.name()}.")
            else -> try {
                val parsed = Json.mapper.readTree(arguments)
                // Reported only after the arguments parse, so a call with unreadable arguments
                // never reaches onRead.
                onRead(ToolRead(tool.name, arguments))
                tool.call(ToolCall(call.id().orEmpty(), tool.name, parsed))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a stopped run ends instead of being sent to the
                // model as a tool error.
                throw e
            } catch (e: Exception) {
                ToolResult.error("${tool.name} failed: ${e.message}")
            }
        }
        // The result message is built from the request itself, which ties it to the call it
        // answers.
        return ToolExecutionResultMessage.from(call, result.text)
    }
}
