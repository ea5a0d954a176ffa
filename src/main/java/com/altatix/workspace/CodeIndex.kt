/*
 * Builds an in-memory index of a folder once and answers lookups against it. build walks the tree
 * and reads each file's bytes to hash them; for text files it also splits them into lines, which
 * Declarations turns into symbols. Lookups by path, by symbol id, by ranked search and by call
 * edge all read the same immutable entries map, and only file goes back to disk. search lowercases
 * and caches each symbol's body on first use, and the call edges are computed once, the first time
 * edges is asked.
 */
package com.altatix.workspace

import com.altatix.client.response.CallEdge
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.SearchHit
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.investigator.evidence.Hashes
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap

/**
 * A snapshot of a folder's files as they were when it was opened: each file's hash, its
 * declarations with their line spans, and the calls between them. [file] alone reads the folder
 * as it is now, so a caller can tell a file that changed since.
 */
class CodeIndex private constructor(
    private val root: Path?,
    private val entries: Map<String, Entry>,
) {
    /**
     * Lines are kept only for text files. Files that are too large or binary hold empty line and
     * symbol lists, so they never appear in search or in call links.
     */
    private class Entry(val file: IndexedFileResponse, val lines: List<String>, val symbols: List<SymbolResponse>)

    /**
     * Symbol ids are built as path:startLine:name, so two declarations share an id only when they
     * share file, line and name; associateBy then keeps the last of them.
     */
    private val symbols: Map<String, SymbolResponse> = entries.values.flatMap { it.symbols }.associateBy { it.id }
    /**
     * Lowercased body text per symbol id, filled lazily by body. It is a concurrent map, so
     * searches from several threads may fill it at once.
     */
    private val bodies = ConcurrentHashMap<String, String>()
    /**
     * Computed on the first edges call and kept afterwards; lazy's default mode lets only one
     * thread compute it.
     */
    private val calls: List<CallEdge> by lazy { links() }

    /** Every file under the folder, hidden folders left out, in path order. */
    fun files(): List<IndexedFileResponse> = entries.values.map { it.file }

    /** The indexed file at [path] as it is now; throws when the index does not hold it. */
    fun file(path: String): ByteArray {
        // Only indexed paths can be read, so any other path is refused before the disk is touched,
        // and the bytes are read fresh rather than from the snapshot. On EMPTY, entries is empty,
        // so this always throws before root is used.
        val entry = entries[path] ?: throw NoSuchFileException(path, null, "not in the index")
        return Files.readAllBytes(root!!.resolve(entry.file.path))
    }

    /** The declarations of the file at [path], in line order. */
    fun outline(path: String): List<SymbolResponse> =
        entries[path]?.symbols ?: throw NoSuchFileException(path, null, "not in the index")

    /**
     * Declarations ranked for the words of [query]: one whose name is a word, or whose text holds
     * every word, qualifies; a name match ranks above text, and a smaller declaration above the
     * one around it.
     */
    fun search(query: String, limit: Int): SearchResponse {
        // Words are runs of two or more letters, digits or underscores, lowercased and
        // deduplicated. For example, "Cart.total x" gives [cart, total]; the single x is dropped.
        val words = WORD.findAll(query.lowercase()).map { it.value }.distinct().toList()
        if (words.isEmpty()) return SearchResponse(emptyList())
        val ranked = symbols.values.mapNotNull { symbol ->
            val name = symbol.name.lowercase()
            val body = body(symbol)
            // Worked score: for the query "cart total" against a symbol named total whose owner is
            // Cart, the exact name gives 4, "cart" is not a substring of "total" so it adds 0, and
            // the owner gives 1, for named = 5. A partial word such as "tot" earns 2 for each name
            // that contains it.
            val named = words.count { it == name } * 4 + words.count { it != name && it in name } * 2 +
                words.count { it == symbol.owner.lowercase() }
            val all = words.all { it in body }
            // A symbol qualifies when it has any name credit or when its text holds every word,
            // and text earns words.size on top of any name credit. In the example above, a body
            // holding both words raises the score from 5 to 7. Ties go to the smaller span, then
            // to file, then to start line.
            if (named == 0 && !all) null else symbol to named + (if (all) words.size else 0)
        }.sortedWith(
            compareByDescending<Pair<SymbolResponse, Int>> { it.second }
                .thenBy { it.first.endLine - it.first.startLine }
                .thenBy { it.first.file }
                .thenBy { it.first.startLine },
        )
        // limit is applied only after the full ranking, so the first search lowercases and caches
        // every symbol's body.
        return SearchResponse(ranked.take(limit).map { (s, _) -> SearchHit(s.file, s.startLine, s.endLine, s.id) })
    }

    /** The "call" links out of ([outgoing]) or into the declaration [symbolId]. */
    fun edges(symbolId: String, outgoing: Boolean): List<CallEdge> =
        calls.filter { if (outgoing) it.from == symbolId else it.to == symbolId }

    fun node(id: String): SymbolResponse? = symbols[id]

    /**
     * Spans are 1-based and inclusive, so startLine 3 to endLine 5 is subList(2, 5).
     */
    private fun body(symbol: SymbolResponse): String = bodies.getOrPut(symbol.id) {
        entries.getValue(symbol.file).lines.subList(symbol.startLine - 1, symbol.endLine).joinToString("\n").lowercase()
    }

    /**
     * A declaration calls another when its own lines (not those of the declarations inside it)
     * name the other followed by `(`. Declarations that hold one another are not linked.
     */
    private fun links(): List<CallEdge> {
        // Calls are matched by bare name only, so a call to total links to every declaration named
        // total, in any file.
        val byName = symbols.values.groupBy { it.name }
        // For each declaration, this takes its own lines and collects every identifier followed by
        // '('. Each collected name links to the declarations of that name, except the declaration
        // itself and any that holds it or is held by it; distinct drops repeats within and across
        // lines.
        return symbols.values.flatMap { from ->
            val entry = entries.getValue(from.file)
            val inner = entry.symbols.filter { it !== from && contains(from, it) }
            (from.startLine..from.endLine)
                .filter { line -> inner.none { line in it.startLine..it.endLine } }
                .flatMap { line -> CALL.findAll(entry.lines[line - 1]).map { it.groupValues[1] }.toList() }
                .distinct()
                .flatMap { name -> byName[name].orEmpty() }
                .filter { to -> to !== from && !contains(to, from) && !contains(from, to) }
                .map { to -> CallEdge(from.id, to.id, "call") }
        }.distinct()
    }

    /**
     * Holding means the same file and a span within or equal to the other's, so two equal spans
     * hold each other.
     */
    private fun contains(outer: SymbolResponse, inner: SymbolResponse) =
        outer.file == inner.file && outer.startLine <= inner.startLine && inner.endLine <= outer.endLine

    companion object {
        /** The index of no folder. */
        val EMPTY = CodeIndex(null, emptyMap())

        /**
         * Files above 1,048,576 bytes are recorded but never read.
         */
        const val MAX_FILE_BYTES = 1024 * 1024
        /**
         * Letters, digits and underscores, two or more in a row; one-character words never reach a
         * query.
         */
        private val WORD = Regex("""[\p{L}\p{N}_]{2,}""")
        /**
         * Group 1 is an identifier, which may include $, followed by optional spaces and '('.
         * Keywords such as if or while match too, but they link only if some declaration bears
         * that name.
         */
        private val CALL = Regex("""\b([A-Za-z_$][\w$]*)\s*\(""")

        /** Indexes every file under [root] but those in hidden folders such as `.git`. */
        fun build(root: Path): CodeIndex {
            // Sorted by relative path, so files() comes out in path order.
            val entries = sortedMapOf<String, Entry>()
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                // The root itself is never skipped, even when its own name starts with '.'; only
                // hidden folders beneath it are.
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                    if (dir != root && dir.fileName.toString().startsWith(".")) FileVisitResult.SKIP_SUBTREE
                    else FileVisitResult.CONTINUE

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // walkFileTree does not follow symbolic links by default, so isRegularFile
                    // leaves out links as well as special files.
                    if (attrs.isRegularFile) {
                        // Joining the path's name parts with '/' gives the same key on every
                        // platform; for example, src\main\A.kt on Windows becomes src/main/A.kt.
                        val path = root.relativize(file).joinToString("/")
                        entries[path] = entry(path, file, attrs.size())
                    }
                    return FileVisitResult.CONTINUE
                }

                // A file or folder whose attributes cannot be read is left out instead of ending
                // the walk.
                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
            })
            return CodeIndex(root, entries)
        }

        /** A file too large to read keeps an empty hash; a binary one is hashed but not outlined. */
        private fun entry(path: String, file: Path, size: Long): Entry {
            // The size comes from the walk's attributes, so the file is not opened. Its hash stays
            // empty and the third field holds the reason.
            if (size > MAX_FILE_BYTES) {
                return Entry(IndexedFileResponse(path, "", "larger than 1 MiB"), emptyList(), emptyList())
            }
            val bytes = Files.readAllBytes(file)
            val hash = Hashes.sha256(bytes)
            // A zero byte within the first 8000 bytes marks the file as binary. It keeps its hash
            // but gets no lines, so it is never outlined or searched.
            if (bytes.take(8000).any { it == 0.toByte() }) {
                return Entry(IndexedFileResponse(path, hash, "binary"), emptyList(), emptyList())
            }
            // The bytes are decoded as UTF-8, and lines() splits on \n, \r\n and \r; a trailing
            // newline yields a final empty line.
            val lines = String(bytes, Charsets.UTF_8).lines()
            return Entry(IndexedFileResponse(path, hash), lines, Declarations.outline(path, lines))
        }
    }
}
