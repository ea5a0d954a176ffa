/*
 * Finds stack locations in a report's lines. Each line is tried against a JVM frame pattern, then
 * a Python frame pattern, then a generic file:line pattern, and the first one that matches gives
 * the frame. Each frame keeps the file as printed plus a suffix path that can be matched against
 * local files.
 */
package com.altatix.logindexer

/**
 * One stack location: the [file] as printed, its [line], and [suffix], the path the frame names
 * (for a JVM frame, the package's folders and the file, `a/b/C.kt`).
 */
data class StackFrame(val file: String, val line: Int, val suffix: String)

/** Finds the stack locations in a report's lines. */
object StackFrames {
    /** `at a.b.C.m(C.kt:42)`: the class, then the file and line in parentheses. */
    private val JVM = Regex("""^\s*at\s+(?:[\w.$-]+/)*([\w$.<>-]+)\(([^():\s]+):(\d+)\)""")

    /** `File "x.py", line 3`. */
    private val PYTHON = Regex("""^\s*File "([^"]+)", line (\d+)""")

    /** `path/file.ext:line` with an optional `:column`. */
    private val PATH = Regex("""((?:[A-Za-z]:)?[\w./\\-]*\w\.[A-Za-z]\w*):(\d+)(?::\d+)?""")

    /**
     * Each line's first stack location, with the line's index. A line number that does not parse
     * as an Int throws [NumberFormatException].
     */
    fun parse(lines: List<String>): List<Pair<Int, StackFrame>> = lines.mapIndexedNotNull { index, line ->
        frame(line)?.let { index to it }
    }

    private fun frame(line: String): StackFrame? {
        // The optional `name/` prefix in the pattern skips a module, so `at
        // java.base/java.lang.Thread.run(Thread.java:1)` gives the name java.lang.Thread.run.
        JVM.find(line)?.let { m ->
            val (method, file, number) = m.destructured
            // a.b.C$Inner.m: the package is every part before the class, which starts upper-case.
            val packages = method.split('.').dropLast(1).takeWhile { it.firstOrNull()?.isUpperCase() == false }
            val suffix = (packages + file).joinToString("/")
            return StackFrame(file, number.toInt(), suffix)
        }
        PYTHON.find(line)?.let { m ->
            val file = m.groupValues[1]
            // Python prints its own path, so the suffix is that path made plain.
            return StackFrame(file, m.groupValues[2].toInt(), plain(file))
        }
        PATH.find(line)?.let { m ->
            val file = m.groupValues[1]
            return StackFrame(file, m.groupValues[2].toInt(), plain(file))
        }
        // A line with no stack location is left out of parse's result.
        return null
    }

    /** The path with forward slashes and no leading `./` or `/`. */
    private fun plain(file: String): String = file.replace('\\', '/').removePrefix("./").trimStart('/')
}
