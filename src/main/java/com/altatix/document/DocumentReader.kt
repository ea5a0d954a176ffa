/*
 * Reads an attachment's text without a model. Files with a NUL byte give nothing. CSV and TSV
 * files are split into one sheet of quoted-aware cells. Text types give their text up to a cap.
 * Every other type gives an empty preview, which leaves the reading to a model.
 */
package com.altatix.document

import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.DocumentPreview
import com.altatix.client.response.DocumentSheet
import java.util.Base64

/** Reads what a file holds as text, without a model. */
fun interface DocumentReader {
    /**
     * Returns what [file] holds as text or tables, or an empty preview when it holds neither.
     */
    fun preview(file: MediaAttachment): DocumentPreview
}

/**
 * Text files give their text and CSV or TSV files one sheet, each cut at its cap and then marked
 * truncated; any other file gives no text, so a model has to look at it.
 */
class DefaultDocumentReader : DocumentReader {

    override fun preview(file: MediaAttachment): DocumentPreview {
        // Data that is not valid base64 throws here.
        val bytes = Base64.getDecoder().decode(file.data)
        // The separator comes from the media type or the file extension, so data.csv sent as
        // text/plain is still read as a sheet.
        val separator = separator(file)
        return when {
            // A NUL byte means the file is not text, whatever its type says.
            bytes.any { it == 0.toByte() } -> DocumentPreview("")
            // Sheets are checked before plain text, so a text/csv file gets rows and empty text,
            // not its raw text.
            separator != null -> sheet(file.name, String(bytes, Charsets.UTF_8), separator)
            // The cap counts characters, not bytes: 512 * 1024 = 524,288. A longer text keeps its
            // first 524,288 characters and is marked truncated.
            isText(file) -> String(bytes, Charsets.UTF_8).let { text ->
                DocumentPreview(text.take(MAX_CHARS), truncated = text.length > MAX_CHARS)
            }
            else -> DocumentPreview("")
        }
    }

    private fun separator(file: MediaAttachment): Char? = when {
        file.mediaType == "text/csv" || file.name.endsWith(".csv", ignoreCase = true) -> ','
        file.mediaType == "text/tab-separated-values" || file.name.endsWith(".tsv", ignoreCase = true) -> '\t'
        else -> null
    }

    /**
     * The suffix match covers "application/json", "application/ld+json" and "application/x-ndjson"
     * alike.
     */
    private fun isText(file: MediaAttachment): Boolean =
        file.mediaType.startsWith("text/") || TEXT_TYPES.any { file.mediaType.endsWith(it) }

    private fun sheet(name: String, text: String, separator: Char): DocumentPreview {
        // Trailing empty lines are dropped so that a final newline adds no empty row.
        val lines = text.lines().dropLastWhile { it.isEmpty() }
        val rows = lines.take(MAX_ROWS).map { cells(it, separator) }
        // [truncated] compares the line count left after those drops with MAX_ROWS, so exactly
        // 10,000 rows are not truncated.
        return DocumentPreview("", sheets = listOf(DocumentSheet(name, rows, truncated = lines.size > MAX_ROWS)))
    }

    /** One row's cells; a cell in double quotes may hold the separator, and `""` inside it is one quote. */
    private fun cells(line: String, separator: Char): List<String> {
        // Scans the line one character at a time with a quoted flag. For example, `a,"b,c","d""e"`
        // gives [a, b,c, d"e], and a quote inside a cell only flips the flag and is not kept.
        val cells = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                // The pair `""` is consumed in one step by the extra i++, so the second quote does
                // not close the cell.
                quoted && c == '"' && line.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
                c == '"' -> quoted = !quoted
                !quoted && c == separator -> { cells += cell.toString(); cell.clear() }
                else -> cell.append(c)
            }
            i++
        }
        // The last cell is always added, so "a," gives ["a", ""] and an empty line gives [""].
        cells += cell.toString()
        return cells
    }

    companion object {
        const val MAX_CHARS = 512 * 1024
        const val MAX_ROWS = 10_000
        private val TEXT_TYPES = listOf("json", "xml", "yaml", "x-ndjson", "javascript")
    }
}
