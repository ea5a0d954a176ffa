/*
 * Turns report attachments into text for an investigation in two passes, and prepare must run
 * before read. prepare handles each file concurrently: media the model reads directly keeps null
 * text, while other files are reduced to their local preview text or rejected when too large. read
 * then handles each prepared item concurrently: items with text pass through unchanged, and items
 * without text go to the AI interpreter.
 */
package com.altatix.investigator.intake

import com.altatix.ai.AiModels
import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.DocumentPreview
import com.altatix.document.AiDocumentInterpreter
import com.altatix.document.DefaultDocumentReader
import com.altatix.document.DocumentContents
import com.altatix.document.DocumentReader
import com.altatix.investigator.InvestigationException
import com.altatix.investigator.InvestigationLimits
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class ReportAttachments(
    private val reader: DocumentReader = DefaultDocumentReader(),
) {
    class Prepared(val file: MediaAttachment, val text: String?)

    class Reading(val file: MediaAttachment, val text: String, val seen: Boolean)

    /**
     * Results keep input order; the first exception, such as the 413 rejection, cancels the
     * remaining files and propagates.
     */
    suspend fun prepare(files: List<MediaAttachment>): List<Prepared> = coroutineScope {
        files.map { file -> async { prepareOne(file) } }.awaitAll()
    }

    suspend fun read(
        prepared: List<Prepared>,
        models: AiModels,
        onRead: (String) -> Unit = {},
    ): List<Reading> = coroutineScope {
        // One interpreter is shared by all concurrent items.
        val interpreter = AiDocumentInterpreter(models, DocumentContents(reader))
        prepared.map { item ->
            async {
                // A file whose preview was blank also has null text, so it goes to the interpreter
                // too.
                item.text?.let { Reading(item.file, it, seen = false) }
                    ?: run {
                        onRead("Looking at ${item.file.name}")
                        Reading(item.file, interpreter.interpret(item.file).ifBlank { BLANK }, seen = true)
                    }
            }
        }.awaitAll()
    }

    private suspend fun prepareOne(file: MediaAttachment): Prepared {
        if (seenByModel(file)) {
            return Prepared(file, text = null)
        }
        return Prepared(file, own(file, reader.preview(file)))
    }

    // Returns the file's text, or null when it has none; rejects files too large to read whole.
    private fun own(file: MediaAttachment, preview: DocumentPreview): String? {
        val text = preview.text.ifBlank { tables(preview) }.trimEnd()
        // Any truncation rejects the file regardless of size; the limit counts UTF-8 bytes, so
        // multi-byte text hits it sooner.
        if (!preview.truncated && preview.sheets.none { it.truncated } && text.toByteArray().size <= InvestigationLimits.MAX_ATTACHMENT_TEXT_BYTES) {
            return text.ifBlank { null }
        }
        throw InvestigationException(
            413,
            "${file.name} holds more text than an investigation reads (256 KiB). Attach the part " +
                "around the failure, the events just before and after it, or paste it into the report. " +
                "Nothing was sent to the model.",
        )
    }

    /**
     * Used only when the preview text is blank; a sheet named A with one row [1, 2] becomes "Sheet
     * A\n1\t2", with a blank line between sheets.
     */
    private fun tables(preview: DocumentPreview) = preview.sheets.joinToString("\n\n") { sheet ->
        "Sheet ${sheet.name}\n${sheet.rows.joinToString("\n") { row -> row.joinToString("\t") }}"
    }

    // Media the model reads directly instead of a local text preview.
    private fun seenByModel(file: MediaAttachment) = file.mediaType.startsWith("image/") ||
        file.mediaType.startsWith("audio/") ||
        file.mediaType.startsWith("video/") ||
        file.mediaType == "application/pdf"

    private companion object {
        const val BLANK = "The model could not make anything out in this file."
    }
}
