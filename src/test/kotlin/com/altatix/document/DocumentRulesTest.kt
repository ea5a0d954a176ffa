/*
 * Checks the document reader's preview rules and the attachment check in MediaAttachment.problem,
 * using small attachments built in memory. Each test encodes text or raw bytes as base64 and
 * passes the attachment to preview or problem. It then compares the preview's text, its sheets and
 * their truncated flags, or the error message that comes back.
 */
package com.altatix.document

import com.altatix.client.request.MediaAttachment
import java.util.Base64
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class DocumentRulesTest {
    private val reader = DefaultDocumentReader()

    /**
     * Attachments carry their bytes as base64 text, so every helper encodes with the standard
     * encoder.
     */
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /**
     * Kotlin's toByteArray encodes as UTF-8, so the reader decodes exactly the characters of text.
     */
    private fun file(name: String, type: String, text: String) = MediaAttachment(name, type, b64(text.toByteArray()))

    @Test
    fun `preview gives text for text types and none for others or for bytes holding NUL`() {
        assertEquals("hello", reader.preview(file("notes.txt", "text/plain", "hello")).text)
        // The media type decides here, not the name: a bare name "a" with a JSON type still yields
        // text.
        assertEquals("{}", reader.preview(file("a", "application/json", "{}")).text)
        // An image type gives empty text even though the bytes would read as printable characters.
        assertEquals("", reader.preview(file("pic.png", "image/png", "abc")).text)
        // A NUL byte wins over a CSV type.
        val nul = reader.preview(MediaAttachment("a.csv", "text/csv", b64(byteArrayOf(104, 0, 105))))
        assertEquals("", nul.text)
        assertTrue(nul.sheets.isEmpty())
    }

    @Test
    fun `CSV and TSV give one sheet whose quoted cells hold the separator and doubled quotes`() {
        // The .csv name makes this a sheet even though the type is octet-stream, and the text
        // stays empty. The quoted cell keeps its comma, and each doubled quote collapses to one.
        val csv = reader.preview(file("orders.csv", "application/octet-stream", "id,note\n7,\"a, \"\"b\"\"\"\n"))
        assertEquals("", csv.text)
        val sheet = csv.sheets.single()
        assertEquals("orders.csv", sheet.name)
        assertEquals(listOf(listOf("id", "note"), listOf("7", "a, \"b\"")), sheet.rows)
        assertFalse(sheet.truncated)
        // A tab-separated type splits only on tabs, so the comma stays inside the second cell.
        assertEquals(listOf(listOf("a", "b,c")), reader.preview(file("t", "text/tab-separated-values", "a\tb,c")).sheets.single().rows)
    }

    @Test
    fun `text and sheets past their caps are cut and marked truncated`() {
        val max = DefaultDocumentReader.MAX_CHARS
        // Exactly MAX_CHARS characters is not truncated, so the cap is inclusive.
        assertFalse(reader.preview(file("a.txt", "text/plain", "x".repeat(max))).truncated)
        val long = reader.preview(file("a.txt", "text/plain", "x".repeat(max + 1)))
        assertTrue(long.truncated)
        assertEquals(max, long.text.length)
        // MAX_ROWS + 1 lines of "r" go one row past the cap. The sheet keeps MAX_ROWS rows and is
        // marked truncated.
        val rows = reader.preview(file("a.csv", "text/csv", "r\n".repeat(DefaultDocumentReader.MAX_ROWS + 1))).sheets.single()
        assertTrue(rows.truncated)
        assertEquals(DefaultDocumentReader.MAX_ROWS, rows.rows.size)
    }

    @Test
    fun `problem names the first file that cannot be taken`() {
        val good = file("a.txt", "text/plain", "hi")
        assertNull(MediaAttachment.problem(listOf(good)))
        // A name of whitespace counts as missing. The valid first file does not end the scan.
        assertEquals("An attached file has no name.", MediaAttachment.problem(listOf(good, good.copy(name = " "))))
        // Only the first problem is reported. The second file's empty data goes unmentioned
        // because the first file already lacks a type.
        assertEquals("b has no media type.", MediaAttachment.problem(listOf(good.copy(name = "b", mediaType = ""), good.copy(data = ""))))
        assertEquals("a.txt is empty or not encoded as base64.", MediaAttachment.problem(listOf(good.copy(data = ""))))
        // Empty data and text that is not base64 give the same message.
        assertEquals("a.txt is empty or not encoded as base64.", MediaAttachment.problem(listOf(good.copy(data = "%%%"))))
    }
}
