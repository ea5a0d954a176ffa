/*
 * Turns an attachment into a langchain4j Content chosen by its media type. Other types fall back
 * to text from the reader.
 */
package com.altatix.document

import com.altatix.client.request.MediaAttachment
import dev.langchain4j.data.message.AudioContent
import dev.langchain4j.data.message.Content
import dev.langchain4j.data.message.ImageContent
import dev.langchain4j.data.message.PdfFileContent
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.VideoContent

/** Turns a file into what a model can be shown: the media itself, or the text the [reader] finds in it. */
class DocumentContents(private val reader: DocumentReader) {

    /**
     * Checks run in order and the first match wins. "image/png" becomes an ImageContent over the
     * same base64 data, only the exact type "application/pdf" becomes a PDF, and
     * "application/json" falls through to the reader. When the reader finds no text, the content
     * is an empty TextContent.
     */
    fun of(file: MediaAttachment): Content = when {
        file.mediaType.startsWith("image/") -> ImageContent.from(file.data, file.mediaType)
        file.mediaType == "application/pdf" -> PdfFileContent.from(file.data, file.mediaType)
        file.mediaType.startsWith("audio/") -> AudioContent.from(file.data, file.mediaType)
        file.mediaType.startsWith("video/") -> VideoContent.from(file.data, file.mediaType)
        else -> TextContent.from(reader.preview(file).text)
    }
}
