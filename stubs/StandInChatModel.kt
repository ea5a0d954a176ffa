// A stand-in for the AI provider: a langchain4j ChatModel that no real model stands behind. It
// answers each request from what the request itself holds, so the investigator's jobs can run on
// this machine, which reaches no provider. It is not a model and reasons about nothing.
package com.altatix.stubs

import com.altatix.ai.ModelJson
import com.altatix.client.Json
import com.altatix.document.AiDocumentInterpreter
import com.altatix.investigator.prompt.AnalysisPrompt
import com.altatix.investigator.prompt.PlanPrompt
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.AudioContent
import dev.langchain4j.data.message.Content
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.PdfFileContent
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.data.message.VideoContent
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.util.Base64
import tools.jackson.databind.JsonNode

/**
 * Answers a search plan with up to three code-like words of the issue not yet searched; an
 * analysis with tools offered first with one `read_code` of the first source file, then (or when
 * no tools are offered) with an investigation built from the evidence it was given and the ids
 * the tool results named; and a file to look at with what it can tell without seeing it.
 */
class StandInChatModel : ChatModel {

    /**
     * Unlike a ChatModel backed by a provider, which sends the messages to a model and answers any
     * prompt, this one answers only the three marked prompts, building each reply from the first
     * user message's text and the request's tool results, and it throws for any other prompt.
     */
    override fun doChat(request: ChatRequest): ChatResponse {
        val asked = request.messages().filterIsInstance<UserMessage>().first()
        val text = asked.contents().filterIsInstance<TextContent>().joinToString("\n") { it.text() }
        val reply = when {
            text.startsWith(PlanPrompt.MARKER) -> AiMessage.from(plan(json(text)))
            text.startsWith(AnalysisPrompt.MARKER) -> analysis(request, json(text))
            text.startsWith(AiDocumentInterpreter.MARKER) -> AiMessage.from(look(text, asked.contents()))
            else -> throw IllegalArgumentException("The stand-in model does not know what is asked: ${text.take(80)}")
        }
        // The response carries no token usage or finish reason, which provider-backed models
        // report, and its model name is only the one the request named, if any.
        return ChatResponse.builder().aiMessage(reply).modelName(request.modelName()).build()
    }

    private fun json(text: String): JsonNode =
        Json.mapper.readTree(ModelJson.objectIn(text) ?: throw IllegalArgumentException("No JSON in the request."))

    /** Up to three code-like words of the issue (dotted, snake_case or camelCase) not already searched. */
    private fun plan(input: JsonNode): String {
        val searched = input.get("alreadySearched").values().map { it.asString() }.toSet()
        val words = CODE_WORD.findAll(input.get("issue").asString()).map { it.value.trimEnd('.') }
            .filter { word -> word !in searched && (word.contains('.') || word.contains('_') || CAMEL.containsMatchIn(word)) }
            .distinct().take(3).toList()
        return Json.write(mapOf("queries" to words))
    }

    private fun analysis(request: ChatRequest, input: JsonNode): AiMessage {
        val evidence = input.get("evidence").toList()
        val source = evidence.filter { it.get("kind").asString() == "source" && !it.get("file").isNull }
        val results = request.messages().filterIsInstance<ToolExecutionResultMessage>()
        if (request.toolSpecifications().orEmpty().any { it.name() == "read_code" } && results.isEmpty() && source.isNotEmpty()) {
            val arguments = Json.write(mapOf("path" to source.first().get("file").asString()))
            // The tool call's id is always read-1 and the call names a single tool, whereas a real
            // model chooses its own ids and may ask for several calls or none.
            return AiMessage.from(ToolExecutionRequest.builder().id("read-1").name("read_code").arguments(arguments).build())
        }
        val read = results.flatMap { result -> READ_ID.findAll(result.text()).map { it.groupValues[1] }.toList() }.distinct()
        return AiMessage.from(Json.write(findings(input, source, read)))
    }

    /** The investigation the analysis prompt asks for, citing only ids the request named. */
    private fun findings(input: JsonNode, source: List<JsonNode>, read: List<String>): Map<String, Any?> {
        val report = input.get("evidence").first().get("text").asString()
        val title = input.get("scene").get("exceptions").firstOrNull()?.asString()
            ?: report.lineSequence().first { it.isNotBlank() }.trim().take(200)
        val first = source.firstOrNull()
        val label = first?.get("label")?.asString()
        val firstId = first?.get("id")?.asString()
        val line = first?.let { item ->
            val file = item.get("file").asString()
            val span = item.get("startLine").asInt()..item.get("endLine").asInt()
            // The line a stack frame points at, when one lands in this declaration.
            input.get("scene").get("frames").firstNotNullOfOrNull { frame ->
                frame.get("printed").asString().takeIf { frame.get("localFile").takeIf(JsonNode::isString)?.asString() == file }
                    ?.let { Regex(""":(\d+)\)?\s*$""").find(it)?.groupValues?.get(1)?.toIntOrNull() }
                    ?.takeIf { it in span }
            } ?: span.first
        }
        val hypotheses = source.take(3).mapIndexed { i, item ->
            mapOf(
                "title" to "The fault lies in ${item.get("label").asString()}",
                "reasoning" to "It was gathered because: ${item.get("why").takeIf(JsonNode::isString)?.asString() ?: "it matched the report"}.",
                "against" to "Nothing read so far rules out the other suspects.",
                "evidence" to listOf(item.get("id").asString()) + if (i == 0) read else emptyList(),
                "test" to "Reproduce the report and step through ${item.get("label").asString()}.",
                "standing" to if (i == 0) "leading" else "possible",
            )
        }.ifEmpty {
            listOf(
                mapOf(
                    "title" to "The report alone does not point at this code",
                    "reasoning" to "No source declaration was gathered for it.",
                    "against" to "The code may not have been indexed.",
                    "evidence" to listOf("E0"),
                    "test" to "Find the code that prints the reported message.",
                    "standing" to "possible",
                ),
            )
        }
        return mapOf(
            "title" to title,
            "summary" to "The report shows $title." +
                (label?.let { " The evidence leads to $it, read at line $line; the engineer confirms the cause." } ?: ""),
            "rootCause" to first?.let {
                mapOf(
                    "statement" to "The state behind \"$title\" is made in $label.",
                    "evidence" to listOf(firstId),
                    "file" to it.get("file").asString(),
                    "line" to line,
                )
            },
            "steps" to listOf(
                mapOf(
                    "kind" to "symptom",
                    "title" to "Where it surfaces",
                    "explanation" to "The report's failure is raised ${label?.let { "in $it" } ?: "outside the gathered code"}.",
                    "evidence" to listOf("E0") + listOfNotNull(firstId) + read.filter { it != firstId },
                    "lines" to listOfNotNull(line),
                ),
            ),
            "hypotheses" to hypotheses,
            "fix" to null,
            "checks" to listOf(
                mapOf(
                    "title" to "Reproduce with the reported input",
                    "detail" to "Run ${label ?: "the reported path"} with the input from the report.",
                    "expected" to "The failure recurs if the leading suspect is right; otherwise look at the others.",
                    "hypotheses" to hypotheses.indices.toList(),
                ),
            ),
            "recovery" to emptyList<Any>(),
            "unknowns" to listOf("The input that reached ${label ?: "the code"} in production is not in the evidence."),
        )
    }

    /** What can be told of a file without seeing it: its name, media type and size. */
    private fun look(text: String, contents: List<Content>): String {
        val name = Regex("\"([^\"]*)\"").find(text)?.groupValues?.get(1) ?: "the file"
        val (type, data) = contents.firstNotNullOfOrNull { media(it) } ?: ("text" to null)
        val size = data?.let { Base64.getDecoder().decode(it).size }
        // None of the file's content is examined: a multimodal model would look at the image, PDF,
        // audio or video itself, while here only the quoted name, the media type and the decoded
        // byte count are reported.
        return "I cannot see into $name here. Its type is $type" + (size?.let { " and it holds $it bytes" } ?: "") + "."
    }

    private fun media(content: Content): Pair<String, String>? = when (content) {
        is ImageContent -> content.image().mimeType() to content.image().base64Data()
        is PdfFileContent -> content.pdfFile().mimeType() to content.pdfFile().base64Data()
        is AudioContent -> content.audio().mimeType() to content.audio().base64Data()
        is VideoContent -> content.video().mimeType() to content.video().base64Data()
        else -> null
    }

    companion object {
        private val CODE_WORD = Regex("""[A-Za-z_][\w]*(?:\.[A-Za-z_]\w*)*""")
        private val CAMEL = Regex("[a-z][A-Z]")
        private val READ_ID = Regex("""\b(E\d+) = """)
    }
}
