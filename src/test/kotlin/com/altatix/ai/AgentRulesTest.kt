/*
 * Checks the agent loop and the model helpers against a scripted ChatModel that replays fixed
 * replies and records every request. draft builds a ReadingAuthor over that model and collects
 * streamed texts and tool reads into per-test lists, and the assertions then inspect the recorded
 * requests for offered tools, system text and tool results. The cases cover JSON extraction from
 * model text, choosing a model, tool calls running side by side, a last round without tools, and
 * how failing tool calls are answered.
 */
package com.altatix.ai

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.AuthorRequest
import com.altatix.ai.agent.LoopWording
import com.altatix.ai.agent.ReadingAuthor
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolRead
import com.altatix.ai.agent.ToolResult
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class AgentRulesTest {
    /** Answers each request with the next reply and keeps the requests. */
    private class Scripted(vararg val replies: AiMessage) : ChatModel {
        /**
         * Kept so each case can check what was sent: messages, offered tools and model name.
         */
        val requests = mutableListOf<ChatRequest>()
        override fun doChat(request: ChatRequest): ChatResponse {
            requests += request
            // Reply n answers request n; a request past the end of the script throws, which fails
            // the case if an unexpected extra round occurs.
            return ChatResponse.builder().aiMessage(replies[requests.size - 1]).build()
        }
    }

    /**
     * By default returns the string argument v; a case may pass act to wait, throw or return fixed
     * text.
     */
    private class Echo(override val name: String = "echo", val act: suspend (ToolCall) -> String = { it.arguments.get("v").asString() }) : AgentTool {
        override val specification: ToolSpecification = ToolSpecification.builder().name(name).build()
        override val effect = ToolEffect.READS
        override suspend fun call(toolCall: ToolCall) = ToolResult(act(toolCall))
    }

    /**
     * Builds a model's tool-call request from an id, a tool name and raw argument text, which may
     * be malformed on purpose.
     */
    private fun call(id: String, name: String, args: String = "{}") =
        ToolExecutionRequest.builder().id(id).name(name).arguments(args).build()

    /**
     * The lambda writes rounds, tool names and playbook into text that the cases assert on; LAST
     * is the prompt that closes the final round.
     */
    private val wording = LoopWording("k", "d", "LAST") { rounds, tools, playbook -> "rounds=$rounds tools=$tools $playbook" }
    /**
     * Fresh for each case, since JUnit creates a new instance for every test method.
     */
    private val reads = mutableListOf<ToolRead>()
    private val texts = mutableListOf<String>()

    /**
     * Runs one draft with a round budget of rounds; texts receives streamed reply text, and reads
     * receives each tool read.
     */
    private fun draft(model: ChatModel, rounds: Int, vararg tools: AgentTool) = runBlocking {
        ReadingAuthor(AiModels(AiSettings(true, "m"), model), wording)
            .draft(AuthorRequest("SYS", "input", rounds, tools.toList(), "PB"), { texts += it }, { reads += it })
    }

    /**
     * Pairs each tool result's request id with its text, in the order the messages were sent.
     */
    private fun ChatRequest.results() =
        messages().filterIsInstance<ToolExecutionResultMessage>().map { it.id() to it.text() }

    @Test
    fun `objectIn finds the first whole JSON object among fences and prose`() {
        // Markdown fences around the object are dropped.
        assertEquals("""{"a":1}""", ModelJson.objectIn("```json\n{\"a\":1}\n```"))
        assertEquals("""{"a": {"b": 2}}""", ModelJson.objectIn("""Here: {"a": {"b": 2}} done."""))
        // Braces and an escaped quote inside a string do not end the object.
        assertEquals("""{"a": "}{ \"}"}""", ModelJson.objectIn("""x {"a": "}{ \"}"} y"""))
        // An opening brace that never closes is passed over in favour of the next whole object.
        assertEquals("""{"a":1}""", ModelJson.objectIn("""{ unclosed {"a":1}"""))
        // Braced text that is not valid JSON is skipped as well.
        assertEquals("""{"a":1}""", ModelJson.objectIn("""{not json} {"a":1}"""))
        // An array is not an object, and a lone brace yields null.
        assertNull(ModelJson.objectIn("no object [1, 2] {"))
    }

    @Test
    fun `choosing refuses a model not offered, keeps the current one for null and sends the chosen one`() = runBlocking {
        val model = Scripted(AiMessage.from("hi"))
        val models = AiModels(AiSettings(true, "a", "low", listOf("a", "b")), model)
        // c is not among the offered models a and b.
        assertThrows(AiFailure::class.java) { models.choosing(ModelChoice("c", null)) }
        // A choice of null for both fields leaves the settings as they were.
        assertEquals(AiSettings(true, "a", "low", listOf("a", "b")), models.choosing(ModelChoice(null, null)).settings)
        val chosen = models.choosing(ModelChoice("b", "high"))
        assertEquals("high", chosen.settings.thinking)
        chosen.chat("p", ChatRequest.builder().messages(UserMessage.from("x")).build())
        // The chosen model's name reaches the request sent to the chat model.
        assertEquals("b", model.requests.single().modelName())
    }

    @Test
    fun `tool calls of one round run side by side, onRead hears each, and a reply without calls ends early`() {
        val started = AtomicInteger()
        val both = CompletableDeferred<Unit>()
        // Each call waits until both have started, so calls run one after another would time out.
        val tool = Echo {
            // The second call to start releases both; the 5-second timeout turns a
            // one-after-another run into a failure instead of a hang.
            if (started.incrementAndGet() == 2) both.complete(Unit)
            withTimeout(5_000) { both.await() }
            it.arguments.get("v").asString()
        }
        val model = Scripted(
            AiMessage.from("reading", listOf(call("1", "echo", """{"v":"a"}"""), call("2", "echo", """{"v":"b"}"""))),
            AiMessage.from("done"),
        )
        // The second reply makes no calls, so the loop ends after 2 of the 5 rounds.
        assertEquals("done", draft(model, 5, tool))
        // Compared as a set, because calls that run together may be heard in either order; the
        // size check then rules out a duplicate.
        assertEquals(setOf(ToolRead("echo", """{"v":"a"}"""), ToolRead("echo", """{"v":"b"}""")), reads.toSet())
        assertEquals(2, reads.size)
        // Only the text that came with tool calls is streamed; the final "done" is returned, not
        // streamed.
        assertEquals(listOf("reading"), texts)
        assertEquals(2, model.requests.size)
        // Results go back in call order, even though the calls ran together.
        assertEquals(listOf("1" to "a", "2" to "b"), model.requests[1].results())
    }

    @Test
    fun `tools are offered for rounds - 1 rounds and the last round asks without tools`() {
        // Three rounds: two replies that each call echo, then a final answer.
        val model = Scripted(AiMessage.from(call("1", "echo")), AiMessage.from(call("2", "echo")), AiMessage.from("final"))
        assertEquals("final", draft(model, 3, Echo { "seen" }))
        val (first, second, last) = model.requests
        // The system message is SYS, a blank line, then the wording lambda's text for 3 rounds,
        // the tool names and PB.
        assertEquals("SYS\n\nrounds=3 tools=[echo] PB", (first.messages()[0] as SystemMessage).text())
        assertEquals(listOf("echo"), first.toolSpecifications().map { it.name() })
        assertEquals(listOf("echo"), second.toolSpecifications().map { it.name() })
        // The last round offers no tools and ends with the LAST prompt.
        assertTrue(last.toolSpecifications().isNullOrEmpty())
        assertEquals("LAST", (last.messages().last() as UserMessage).singleText())
        // Both earlier results are still in the last request's history.
        assertEquals(listOf("1" to "seen", "2" to "seen"), last.results())
    }

    @Test
    fun `an unknown tool, unreadable arguments and a throwing tool answer the model with an error`() {
        // One round of three calls: an unknown name, malformed arguments, and a tool whose act
        // throws.
        val model = Scripted(
            AiMessage.from(listOf(call("1", "nope"), call("2", "echo", "{bad"), call("3", "boom"))),
            AiMessage.from("ok"),
        )
        // With 2 rounds, the second is the tool-free last round, which answers "ok".
        assertEquals("ok", draft(model, 2, Echo(), Echo("boom") { error("broken") }))
        val results = model.requests[1].results()
        assertEquals("1" to "There is no tool named nope.", results[0])
        // Only the prefix is checked, since the parser's own message follows it.
        assertTrue(results[1].second.startsWith("echo failed: "), results[1].second)
        // A throw inside a tool is reported as its name, "failed:", and the exception's message.
        assertEquals("3" to "boom failed: broken", results[2])
        // Only the call whose arguments were read is heard.
        assertEquals(listOf(ToolRead("boom", "{}")), reads)
    }
}
