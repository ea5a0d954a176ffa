/*
 * Searches the index's test files for a declaration's simple name and returns the innermost
 * declarations whose lines contain it as a whole word. For each test file, it reads the file's
 * current bytes through the index and takes the index's outline of that file. Files are taken in
 * path order, and the lazy sequence stops once limit declarations are found.
 */
package com.altatix.workspace

import com.altatix.client.response.SymbolResponse

/** Finds the tests that name a declaration: the innermost declarations of test files whose lines name it. */
class TestFinder(private val index: CodeIndex) {

    /** Tests naming [name] (`Cart.total` looks for `total`), at most [limit], in path order. */
    fun find(name: String, limit: Int = MAX_TESTS): List<SymbolResponse> {
        // Only the part after the last dot is sought, escaped and bounded by \b, so Cart.total
        // matches total( but not subtotal.
        val word = Regex("""\b${Regex.escape(name.substringAfterLast('.'))}\b""")
        return index.files()
            .filter { it.skipped == null && isTest(it.path) }
            .asSequence()
            .flatMap { file ->
                val lines = runCatching { String(index.file(file.path), Charsets.UTF_8).lines() }.getOrDefault(emptyList())
                val outline = runCatching { index.outline(file.path) }.getOrDefault(emptyList())
                // Innermost means no other declaration lies within it. endLine <= lines.size
                // guards against a file that has shrunk since it was indexed.
                outline.filter { symbol ->
                    outline.none { it !== symbol && symbol.startLine <= it.startLine && it.endLine <= symbol.endLine } &&
                        symbol.endLine <= lines.size &&
                        lines.subList(symbol.startLine - 1, symbol.endLine).any { word.containsMatchIn(it) }
                }
            }
            .take(limit)
            .toList()
    }

    companion object {
        const val MAX_TESTS = 10
        /**
         * Matches a test, tests, __tests__ or spec folder anywhere in the path, such as
         * src/test/A.kt.
         */
        private val TEST_FOLDER = Regex("""(^|/)(test|tests|__tests__|spec)/""")
        /**
         * Matches file names such as CartTest.kt, CartTests.kt, cart_test.go, cart.spec.ts or
         * test_cart.py.
         */
        private val TEST_FILE = Regex("""(Tests?\.\w+$|_test\.\w+$|\.(test|spec)\.\w+$|(^|/)test_[^/]*$)""")

        fun isTest(path: String) = TEST_FOLDER.containsMatchIn(path) || TEST_FILE.containsMatchIn(path)
    }
}
