/*
 * Asks a model to describe an attached file. It builds one user message that holds both a fixed
 * request and the file's content from DocumentContents, then returns the model's text.
 */
package com.altatix.document

import com.altatix.ai.AiModels
import com.altatix.client.request.MediaAttachment
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

/** Asks a model what a file shows that cannot be read as text here: an image, a PDF, a recording. */
class AiDocumentInterpreter(
    private val models: AiModels,
    private val contents: DocumentContents,
) {
    /** The model's account of [file], in its words. */
    suspend fun interpret(file: MediaAttachment): String {
        // The request names the file and its media type so the model knows what it is looking at,
        // and it asks for exact error text and for what is unclear.
        val ask = TextContent.from(
            "$MARKER \"${file.name}\" (${file.mediaType}). Describe what it shows that bears on a software issue: " +
                "error messages and codes word for word, screens, states, times and values. Say what you cannot make out.",
        )
        // Media files are sent as themselves, and any other file as the text DocumentReader finds
        // in it.
        val request = ChatRequest.builder().messages(UserMessage.from(ask, contents.of(file))).build()
        // A reply without text becomes "".
        return models.chat(PURPOSE, request).aiMessage().text().orEmpty()
    }

    companion object {
        /**
         * The purpose key this call is made under.
         */
        const val PURPOSE = "document"

        /** Starts every ask, followed by the file's name in quotes and its media type. */
        const val MARKER = "An attached file:"
    }
}
