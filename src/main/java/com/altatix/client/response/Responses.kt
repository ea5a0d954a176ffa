/*
 * Gives the shapes the code index and document reader answer with: declarations with their line
 * spans, indexed files with their hashes, the spans a tool showed, document previews with sheet
 * tables, ranked search hits and the links between declarations. Line numbers here are 1-based.
 */
package com.altatix.client.response

/**
 * One declaration of the code index, with its 1-based, inclusive line span. [owner] is the name
 * of the declaration that encloses it, empty at top level.
 */
data class SymbolResponse(
    val id: String,
    val name: String,
    val owner: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
)

/** One file the index holds: its path from the root, its SHA-256, and why it was skipped, if it was. */
data class IndexedFileResponse(val path: String, val hash: String, val skipped: String? = null)

/** A span of lines in a file that a tool showed. */
data class CodeLocation(val file: String, val startLine: Int, val endLine: Int, val label: String? = null)

/** What a document holds as text, and its tables when it is a sheet. */
data class DocumentPreview(
    val text: String,
    val truncated: Boolean = false,
    val sheets: List<DocumentSheet> = emptyList(),
)

/**
 * One table read from a file. [rows] are lists of cells, and [truncated] is set when rows past the
 * cap were dropped.
 */
data class DocumentSheet(val name: String, val rows: List<List<String>>, val truncated: Boolean = false)

/** The declarations a search ranked, best first. */
data class SearchResponse(val hits: List<SearchHit>)

/** One ranked declaration; [symbolId] names it in the index. */
data class SearchHit(val file: String, val startLine: Int, val endLine: Int, val symbolId: String?)

/** One link between declarations: [from] names [to] in its body when [type] is "call". */
data class CallEdge(val from: String, val to: String, val type: String)
