/*
 * Pulls the first JSON object out of a model's reply by trying each opening brace in turn. For
 * each brace it finds the matching closing brace, which skips braces inside strings, and keeps the
 * first span that parses as an object.
 */
package com.altatix.ai

import com.altatix.client.Json

/** Finds the JSON a model wrote among the words around it. */
object ModelJson {
    /**
     * The first whole JSON object in [text], with code fences or prose around it allowed; null
     * when there is none.
     */
    fun objectIn(text: String): String? {
        var from = text.indexOf('{')
        while (from >= 0) {
            val end = closing(text, from)
            // closing returns -1 when the braces never balance, and that brace is then passed
            // over.
            if (end > 0) {
                val candidate = text.substring(from, end + 1)
                // A parse error counts as false, so the prose `{x}` is skipped.
                if (runCatching { Json.mapper.readTree(candidate).isObject }.getOrDefault(false)) return candidate
            }
            // The next try begins one past this brace, not past its span. In `see {x} then
            // {"a":1}`, the first candidate `{x}` fails and the brace of `{"a":1}` is tried next.
            // Because of this, an object nested inside a span that fails to parse can still be the
            // result.
            from = text.indexOf('{', from + 1)
        }
        return null
    }

    /** The index of the brace that closes the one at [start], skipping braces inside strings; -1 when none does. */
    private fun closing(text: String, start: Int): Int {
        var depth = 0
        var inString = false
        var i = start
        while (i < text.length) {
            val c = text[i]
            if (inString) {
                // A backslash skips the character after it, so an escaped quote does not end the
                // string. String tracking starts at the brace, so quotes in the prose before it
                // are never seen.
                if (c == '\\') i++ else if (c == '"') inString = false
            } else when (c) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> if (--depth == 0) return i
            }
            i++
        }
        return -1
    }
}
