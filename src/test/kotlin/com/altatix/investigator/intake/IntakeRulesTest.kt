/*
 * Tests the intake stage, which turns a pasted report into signals and matches stack frames to
 * indexed declarations. The extractors take the report as a list of lines and return
 * ReportSignals: frames, exception names, messages, code terms and notes. plus combines two sets
 * of signals, and exactSearches ranks what they hold. SceneReader takes the whole report text with
 * a CodeIndex built from a TempDir and pairs each frame with a Match.
 */
package com.altatix.investigator.intake

import com.altatix.logindexer.StackFrame
import com.altatix.workspace.CodeIndex
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IntakeRulesTest {
    @Test
    fun `JVM, Python and path frames parse into file, line and suffix`() {
        val lines = listOf(
            "boom",
            "  at com.shop.Cart\$Inner.total(Cart.kt:42)",
            "  File \"./app/x.py\", line 3, in main",
            "src\\web\\app.ts:12:5 failed",
        )
        // The "boom" line has no frame, so the frames keep their positions 1 to 3 in the input.
        val frames = StackTraceSignals().extract(lines).frames
        assertEquals(listOf(1, 2, 3), frames.map { it.lineIndex })
        // A frame's text is its line with the leading spaces trimmed.
        assertEquals("at com.shop.Cart\$Inner.total(Cart.kt:42)", frames[0].text)
        // The JVM frame gets its suffix from the class name's package, with $Inner ignored. The
        // Python path loses its leading "./", and backslashes become forward slashes.
        assertEquals(
            listOf(
                StackFrame("Cart.kt", 42, "com/shop/Cart.kt"),
                StackFrame("./app/x.py", 3, "app/x.py"),
                StackFrame("src\\web\\app.ts", 12, "src/web/app.ts"),
            ),
            frames.map { it.frame },
        )
    }

    @Test
    fun `a line number beyond Int drops every frame and leaves only a note`() {
        // One line number too large for Int discards the valid frame as well, leaving only the
        // note.
        val signals = StackTraceSignals().extract(listOf("at a.A.m(A.kt:1)", "at a.B.m(B.kt:99999999999)"))
        assertEquals(
            ReportSignals(notes = listOf("A stack location had an invalid line number; stack matching was skipped.")),
            signals,
        )
    }

    @Test
    fun `exceptions, messages and code terms are picked by pattern`() {
        // Exceptions come out as simple class names, and messages are the text after the colon.
        // The panic line gives a message but no exception.
        val found = ExceptionSignals().extract(
            listOf(
                "Exception in thread \"main\" java.lang.IllegalStateException: Cart total must not be negative",
                "Caused by: com.shop.PaymentError",
                "java.io.IOException: bad",
                "panic: runtime error: index out of range",
            ),
        )
        assertEquals(listOf("IllegalStateException", "PaymentError", "IOException"), found.exceptions)
        assertEquals(listOf("Cart total must not be negative", "runtime error: index out of range"), found.messages)

        // Quotes shorter than 3, the common word JavaScript and the frame line give nothing.
        val terms = CodeTermSignals().extract(
            listOf(
                "The `applyDiscount()` call in checkout_flow fails; JavaScript says \"no\" and 'it broke'",
                "    at com.shop.Cart.applyDiscount(Cart.kt:3)",
            ),
        )
        // Backticked and quoted text of three or more characters becomes a message.
        // Identifier-like words become terms.
        assertEquals(listOf("applyDiscount()", "it broke"), terms.messages)
        assertEquals(listOf("applyDiscount", "checkout_flow"), terms.terms)
    }

    @Test
    fun `plus drops repeated strings but keeps notes, and exact searches rank exceptions, messages, terms`() {
        // The second set's "m" goes to terms even though the first set has "m" as a message.
        val sum = ReportSignals(exceptions = listOf("E1"), messages = listOf("m"), terms = listOf("t"), notes = listOf("n")) +
            ReportSignals(exceptions = listOf("E1", "E2"), terms = listOf("m", "t2"), notes = listOf("n"))
        // The repeated E1 is dropped, and first-seen order is kept.
        assertEquals(listOf("E1", "E2"), sum.exceptions)
        assertEquals(listOf("t", "m", "t2"), sum.terms)
        // Notes are concatenated without removing repeats.
        assertEquals(listOf("n", "n"), sum.notes)
        // Exceptions come first, then messages, then terms. The cap of 4 stops the list after t.
        assertEquals(listOf("E1", "E2", "m", "t"), sum.exactSearches(4))
    }

    @Test
    fun `frames resolve only to one file, inside its innermost declaration`(@TempDir root: Path) {
        mapOf(
            "src/app/Cart.kt" to "package app\n\nclass Cart {\n    fun total(): Int {\n        return 1\n    }\n}\n",
            "src/other/Cart.kt" to "class Cart {}\n",
            "a/Util.kt" to "fun run() {}\n",
            "b/Util.kt" to "fun run() {}\n",
            "lib/helpers.py" to "def helper():\n    return 1\n",
        ).forEach { (path, text) ->
            Files.createDirectories(root.resolve(path).parent)
            Files.writeString(root.resolve(path), text)
        }
        val report = "at app.Cart.total(Cart.kt:5)\nat Util.run(Util.kt:1)\nat x.Gone.m(Gone.kt:1)\n" +
            "File \"/srv/util/helpers.py\", line 2"
        // Keeps only the Match from each frame pair.
        val matches = SceneReader().read(report, CodeIndex.build(root)).matches.map { it.second }
        // The package path picks one Cart.kt; a basename alone resolves helpers.py.
        assertEquals(
            listOf(
                "src/app/Cart.kt" to "total" to 1,
                null to null to 2,
                null to null to 0,
                "lib/helpers.py" to "helper" to 1,
            ),
            matches.map { it.file to it.symbol?.name to it.candidates },
        )
    }
}
