/*
 * Tests WorkspaceManager's CodeIndex over a small folder that mixes Kotlin, Python, a hidden .git
 * folder, a binary file and an oversized file. It covers declaration outlines, file listing and
 * skipping, live file reads, search ranking, call edges, test lookup and the read_code tool. open
 * writes the fixture files and then opens the folder, so each test gets a fresh index. Symbol ids
 * take the form path:line:name, as the expected lists show.
 */
package com.altatix.workspace

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolOutput
import com.altatix.client.Json
import com.altatix.client.response.CallEdge
import com.altatix.client.response.CodeLocation
import com.altatix.investigator.evidence.Hashes
import com.altatix.workspace.tool.ReadCodeTool
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WorkspaceRulesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Creates the parent folders and then writes the file under the last segment of path.
     */
    private fun write(path: String, text: String) =
        Files.writeString(Files.createDirectories(dir.resolve(path).parent).resolve(path.substringAfterLast('/')), text)

    private fun open(): WorkspaceManager {
        write("src/app/Cart.kt", CART)
        write("shapes.py", SHAPES)
        write("tests/test_shapes.py", SHAPE_TESTS)
        write(".git/config", "[core]\n")
        // Raw bytes that the index is expected to list as skipped for being binary.
        Files.write(dir.resolve("logo.png"), byteArrayOf(-119, 80, 0, 1))
        return WorkspaceManager().apply { open(dir) }
    }

    /**
     * Each span renders as name:start-end:owner, with an empty owner at top level.
     */
    private fun CodeIndex.spans(path: String) = outline(path).map { "${it.name}:${it.startLine}-${it.endLine}:${it.owner}" }

    @Test
    fun `outline spans follow braces, expression bodies and Python indentation, owned by the smallest around`() {
        val index = open().index
        assertEquals(
            listOf("Cart:3-16:", "total:6-9:Cart", "doubled:11-11:Cart", "Line:13-15:Cart", "cost:14-14:Line"),
            index.spans("src/app/Cart.kt"),
        )
        assertEquals(listOf("Square:1-6:", "__init__:2-3:Square", "area:5-6:Square", "describe:8-9:"), index.spans("shapes.py"))
    }

    @Test
    fun `hidden folders are left out, binary and oversized files are skipped, and file reads the folder as it is now`() {
        // One byte over MAX_FILE_BYTES, which the index reports as larger than 1 MiB.
        Files.write(dir.resolve("big.txt"), ByteArray(CodeIndex.MAX_FILE_BYTES + 1) { 'a'.code.toByte() })
        val index = open().index
        val files = index.files().associateBy { it.path }
        // Skipped files are still listed, sorted by path, while nothing under .git appears.
        assertEquals(listOf("big.txt", "logo.png", "shapes.py", "src/app/Cart.kt", "tests/test_shapes.py"), files.keys.toList())
        assertEquals("binary", files.getValue("logo.png").skipped)
        assertEquals("larger than 1 MiB", files.getValue("big.txt").skipped)
        assertNull(files.getValue("shapes.py").skipped)

        assertEquals(Hashes.sha256(CART.toByteArray()), files.getValue("src/app/Cart.kt").hash)
        // The file is rewritten after open, and file() returns the new text, so reads go to disk
        // rather than to the index.
        write("src/app/Cart.kt", "$CART// edited\n")
        assertEquals("$CART// edited\n", String(index.file("src/app/Cart.kt")))
        // .git/config exists on disk, yet file() refuses it just as it refuses a missing path.
        assertThrows(NoSuchFileException::class.java) { index.file(".git/config") }
        assertThrows(NoSuchFileException::class.java) { index.file("missing.kt") }
    }

    @Test
    fun `search ranks a name match first, then a smaller declaration above the one around it`() {
        val index = open().index
        val hits = index.search("total", 10).hits.map { it.symbolId }
        assertEquals(listOf("src/app/Cart.kt:6:total", "src/app/Cart.kt:11:doubled", "src/app/Cart.kt:3:Cart"), hits)
    }

    @Test
    fun `edges link a caller to its callee both ways but not a class to its own method`() {
        val index = open().index
        val call = CallEdge("src/app/Cart.kt:11:doubled", "src/app/Cart.kt:6:total", "call")
        // true follows edges out of a symbol and false follows edges into it, so the same edge
        // appears from both ends.
        assertEquals(listOf(call), index.edges(call.from, true))
        // Cart's own line `val first = total()` names its method, which it holds.
        assertEquals(listOf(call), index.edges(call.to, false))
        assertEquals(emptyList<CallEdge>(), index.edges("src/app/Cart.kt:3:Cart", true))
        // describe calls sq.area(), which resolves to area in shapes.py.
        assertEquals(listOf("shapes.py:5:area"), index.edges("shapes.py:8:describe", true).map { it.to })
    }

    @Test
    fun `test finder returns the innermost tests of test files that name the function`() {
        val found = TestFinder(open().index).find("Square.area")
        // describe in shapes.py names area too, but is not a test.
        assertEquals(listOf("tests/test_shapes.py:3:test_area"), found.map { it.id })
    }

    @Test
    fun `read_code numbers the lines asked for and locates them in the smallest declaration holding them`() = runBlocking {
        val tool = ReadCodeTool(open())
        val args = Json.mapper.readTree("""{"path":"src/app/Cart.kt","start":7,"end":8}""")
        val result = tool.call(ToolCall("1", tool.name, args))
        assertTrue(result.text.startsWith("7 |         val sum = items.sum()\n8 |         return sum\n"), result.text)
        assertTrue(result.text.endsWith("(8 more lines; ask from line 9 to read on.)"), result.text)
        assertEquals(listOf(ToolOutput("locations", listOf(CodeLocation("src/app/Cart.kt", 7, 8, "Cart.total")))), result.outputs)
    }

    companion object {
        val CART = """
            package app

            class Cart(private val items: List<Int>) {
                val first = total()

                fun total(): Int {
                    val sum = items.sum()
                    return sum
                }

                fun doubled() = total() * 2

                class Line(val qty: Int) {
                    fun cost(): Int = qty * 2
                }
            }
        """.trimIndent() + "\n"

        val SHAPES = """
            class Square:
                def __init__(self, side):
                    self.side = side

                def area(self):
                    return self.side ** 2

            def describe(sq):
                return str(sq.area())
        """.trimIndent() + "\n"

        val SHAPE_TESTS = """
            from shapes import Square, describe

            def test_area():
                assert Square(2).area() == 4

            def test_describe():
                assert describe(Square(3)) == "9"
        """.trimIndent() + "\n"
    }
}
