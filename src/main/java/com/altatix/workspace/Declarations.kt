/*
 * Turns a file's lines into declarations with 1-based inclusive spans, using regexes chosen by
 * file extension. Python files are read by def and class and by indentation. Brace languages are
 * read line by line through patterns for types, functions, arrow functions and methods, and then
 * bodyEnd finds the closing brace, falling back to indentation. outline gives each declaration, as
 * its owner, the name of the smallest strictly larger declaration around it, and builds its id as
 * path:start:name. Other extensions yield nothing.
 */
package com.altatix.workspace

import com.altatix.client.response.SymbolResponse

/**
 * Finds a file's declarations by plain patterns: a line that declares a type or function opens
 * one, and its span runs to the brace that closes its body in C-like languages, or over the lines
 * indented under it in Python. Each declaration's owner is the smallest one around it.
 */
internal object Declarations {

    /**
     * start and end are 1-based and inclusive.
     */
    private class Found(val name: String, val start: Int, val end: Int)

    private val BRACES = setOf(
        "kt", "kts", "java", "scala", "groovy", "js", "jsx", "mjs", "cjs", "ts", "tsx", "go", "rs",
        "c", "h", "cc", "cpp", "hpp", "cs", "swift", "php", "dart",
    )
    /**
     * Script languages also accept bare method heads, such as load(url) {, inside classes.
     */
    private val SCRIPTS = setOf("js", "jsx", "mjs", "cjs", "ts", "tsx")

    /**
     * Group 1 is the name after a type keyword anywhere in the line; for example, data class
     * Cart(val x: Int) gives Cart.
     */
    private val TYPE = Regex("""\b(?:class|interface|object|enum|struct|trait|record|protocol|impl)\s+([A-Za-z_]\w*)""")
    /**
     * Leading type parameters, receivers and Go receivers are skipped: fun Cart.total( gives
     * total, func (c *Cart) Total( gives Total, and fun <T> first( gives first. The name must be
     * followed by ( or <.
     */
    private val FUNCTION = Regex(
        """\b(?:fun|func|function|fn)\s+(?:<[^>]*>\s*)?(?:\([^)]*\)\s*)?(?:[\w.]+\.)?([A-Za-z_$][\w$]*)(?=\s*[(<])""",
    )
    /**
     * Arrow functions bound to a name: const add = (a, b) => gives add, and let f = async x =>
     * gives f.
     */
    private val ARROW = Regex("""\b(?:const|let|var)\s+([A-Za-z_$][\w$]*)\s*=\s*(?:async\s*)?(?:\([^)]*\)|[A-Za-z_$][\w$]*)\s*=>""")
    /**
     * Matches one or more type or modifier words, then a name and '(', with no ';' after that '('
     * on the line. For example, public static int size(int a) { gives size, while a statement such
     * as foo(x); is refused by its ';'.
     */
    private val METHOD = Regex("""^\s*((?:[@\w<>\[\],.?]+\s+)+)([A-Za-z_]\w*)(?=\s*\([^;]*$)""")
    /**
     * Matches only a whole-line head that ends in '{'; for example, async load(url) { gives load.
     */
    private val SCRIPT_METHOD = Regex("""^\s*(?:(?:async|static|get|set)\s+)*([A-Za-z_$][\w$]*)(?=\s*\([^)]*\)\s*\{\s*$)""")
    /**
     * Group 1 is the leading indent and group 2 is the def or class name.
     */
    private val PYTHON = Regex("""^(\s*)(?:async\s+)?(?:def|class)\s+([A-Za-z_]\w*)""")

    /** Words that start a statement, not a declaration, when they come where a name or type would. */
    private val KEYWORDS = setOf(
        "if", "for", "while", "switch", "catch", "return", "new", "else", "do", "try", "throw", "when",
        "await", "yield", "case", "sizeof", "synchronized", "function",
    )

    fun outline(path: String, lines: List<String>): List<SymbolResponse> {
        /**
         * The extension is what follows the last dot, lowercased; a path with no dot has no
         * extension and yields nothing.
         */
        val extension = path.substringAfterLast('.', "").lowercase()
        val found = when (extension) {
            "py" -> python(lines)
            in BRACES -> braced(lines, extension in SCRIPTS)
            else -> emptyList()
        }
        /**
         * The owner is the smallest declaration that spans this one and is strictly longer, so of
         * two equal spans neither owns the other. For example, with class Cart at 1-20 and fun
         * total at 5-9 in Cart.kt, total gets owner Cart and id Cart.kt:5:total.
         */
        return found.map { symbol ->
            val owner = found.filter { it !== symbol && it.start <= symbol.start && symbol.end <= it.end && it.end - it.start > symbol.end - symbol.start }
                .minByOrNull { it.end - it.start }
            SymbolResponse("$path:${symbol.start}:${symbol.name}", symbol.name, owner?.name.orEmpty(), path, symbol.start, symbol.end)
        }
    }

    private fun braced(lines: List<String>, script: Boolean): List<Found> = lines.indices.mapNotNull { i ->
        val line = lines[i]
        val head = line.trimStart()
        // Comment lines are skipped, including lines starting with '*' such as the inner lines of
        // a block comment.
        if (head.startsWith("//") || head.startsWith("*") || head.startsWith("/*")) return@mapNotNull null
        // The patterns are tried in order and the first hit wins; the method patterns run only
        // when none of these match. after is the column just past the name, where bodyEnd starts
        // scanning, so the declaration's own parentheses are counted.
        val match = TYPE.find(line) ?: FUNCTION.find(line) ?: ARROW.find(line)
        val (name, after) = when {
            match != null -> match.groupValues[1] to match.range.last + 1
            else -> {
                val method = METHOD.find(line)?.takeIf {
                    // A match is refused when the head's first word or the name is a keyword, so
                    // return foo(x) and else if (a) { do not count as methods.
                    it.groupValues[1].trim().split(Regex("""\s+""")).first() !in KEYWORDS && it.groupValues[2] !in KEYWORDS
                }
                // Tried only for script files, and only when no other pattern matched.
                val scripted = if (script) SCRIPT_METHOD.find(line)?.takeIf { it.groupValues[1] !in KEYWORDS } else null
                when {
                    method != null -> method.groupValues[2] to method.range.last + 1
                    scripted != null -> scripted.groupValues[1] to scripted.range.last + 1
                    else -> return@mapNotNull null
                }
            }
        }
        // bodyEnd gives the 0-based closing line, or null to fall back to indentation. The + 1
        // makes that end 1-based, as i + 1 does for the start.
        Found(name, i + 1, (bodyEnd(lines, i, after) ?: indentedEnd(lines, i)) + 1)
    }

    /**
     * The 0-based line of the brace that closes the body opened after [column] of line [start], or
     * of the line where a header without a body ends (`;`, or a line end not followed by a `{`
     * line); null for an expression body (`=`), whose lines are found by their indentation.
     */
    private fun bodyEnd(lines: List<String>, start: Int, column: Int): Int? {
        // parens counts open ( and [, so a ';' or '=' inside a parameter list, such as a default
        // value, does not end the header.
        var parens = 0
        var depth = 0
        for (l in start until lines.size) {
            val text = lines[l]
            var quote: Char? = null
            // On the first line, text before the name, such as @Annotation(x), is not counted.
            var c = if (l == start) column else 0
            while (c < text.length) {
                val ch = text[c]
                // The first branch that applies wins, so nothing inside a quote counts. A '}' that
                // brings depth back to zero, or below it for a stray one, ends the body at this
                // line.
                when {
                    // A backslash skips the next character, so \" does not close the string. The
                    // quote state resets on every line.
                    quote != null -> if (ch == '\\') c++ else if (ch == quote) quote = null
                    ch == '"' || ch == '\'' || ch == '`' -> quote = ch
                    // A // comment ends the scan of this line.
                    ch == '/' && text.getOrNull(c + 1) == '/' -> c = text.length
                    ch == '(' || ch == '[' -> parens++
                    ch == ')' || ch == ']' -> parens--
                    ch == '{' -> depth++
                    ch == '}' -> if (--depth <= 0) return l
                    // A top-level ';' ends a header that has no body; for example, abstract fun
                    // f(); spans only its own line.
                    depth == 0 && parens == 0 && ch == ';' -> return l
                    // A top-level '=' seen before any '{' marks an expression body, such as fun
                    // f() = 1, whose span indentedEnd finds instead.
                    depth == 0 && parens == 0 && ch == '=' -> return null
                }
                c++
            }
            // At the end of a line with nothing open, a header without a body ends here, unless
            // the next line starts with '{'. So class A(val x: Int) spans one line, while class A
            // followed by { on the next line keeps scanning.
            if (depth == 0 && parens <= 0 && lines.getOrNull(l + 1)?.trimStart()?.startsWith("{") != true) return l
        }
        // The scan ran off the end of the file with a brace still open, so null sends the span to
        // indentation.
        return null
    }

    /** The last 0-based line indented deeper than line [start], before a line that is not. */
    private fun indentedEnd(lines: List<String>, start: Int): Int {
        val indent = indentOf(lines[start])
        var end = start
        for (l in start + 1 until lines.size) {
            // A blank line does not end the span, so a blank line between statements keeps a body
            // whole; trailing blank lines are never included, because end moves only on indented
            // lines.
            if (lines[l].isBlank()) continue
            // Example: def f(): at indent 0, followed by lines at indent 4, a blank line, another
            // at 4, then one at 0, ends at the last indent-4 line.
            if (indentOf(lines[l]) <= indent) break
            end = l
        }
        return end
    }

    /**
     * Every def or class is found, at any depth; nested ones get their owner in outline.
     */
    private fun python(lines: List<String>): List<Found> = lines.indices.mapNotNull { i ->
        PYTHON.find(lines[i])?.let { Found(it.groupValues[2], i + 1, indentedEnd(lines, i) + 1) }
    }

    /**
     * Counts leading whitespace characters, so a tab counts as one, the same as a space.
     */
    private fun indentOf(line: String) = line.length - line.trimStart().length
}
