/*
 * Caches each file's symbol outline from the index in a concurrent map. `enclosing` and `byId`
 * both read through that cache. A failed outline is cached as empty and is not retried.
 */
package com.altatix.investigator.evidence

import com.altatix.client.response.SymbolResponse
import com.altatix.workspace.CodeIndex
import java.util.concurrent.ConcurrentHashMap

/** Per-file symbol outlines, cached. */
class Outlines(
    private val index: CodeIndex,
) {
    private val byFile = ConcurrentHashMap<String, List<SymbolResponse>>()

    fun of(file: String): List<SymbolResponse> = byFile.computeIfAbsent(file) { runCatching { index.outline(it) }.getOrDefault(emptyList()) }

    /** Enclosing symbol for a line: innermost span wins (smallest enclosing range). */
    fun enclosing(
        file: String,
        line: Int,
    ): SymbolResponse? = of(file).filter { it.startLine <= line && it.endLine >= line }.minByOrNull { it.endLine - it.startLine }

    fun byId(
        file: String,
        id: String,
    ): SymbolResponse? = of(file).firstOrNull { it.id == id }

    companion object {
        /**
         * `trim('.')` drops the separator when either part is empty. For example, owner "" and
         * name "run" give "run".
         */
        fun label(symbol: SymbolResponse): String = "${symbol.owner}.${symbol.name}".trim('.')
    }
}
