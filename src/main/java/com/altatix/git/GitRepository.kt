/*
 * Opens the git repository around a folder with JGit and answers blame for a range of lines. Paths
 * are taken relative to the folder, then re-expressed relative to the work tree that JGit blames.
 * Lines are grouped by the commit that last touched them. The repository is held open until close.
 */
package com.altatix.git

import java.io.InterruptedIOException
import java.nio.file.Path
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.JGitInternalException
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/**
 * Who last changed a line: the commit, its author and time (epoch millis) and message. A line not
 * yet committed has no [sha], author or time.
 */
data class GitBlame(
    val sha: String?,
    val author: String?,
    val time: Long?,
    val subject: String,
    val body: String,
    val lines: List<Int>,
)

/** The git repository that holds a folder, read through JGit. */
class GitRepository private constructor(
    private val repository: Repository,
    private val root: Path,
) : AutoCloseable {

    /**
     * Blame for lines [start]..[end] (1-based, inclusive, cut to the file's length) of [file], a
     * path under the folder, grouped by commit in the order each commit first appears; null when
     * the repository cannot blame the file. A read cut short by interrupting the thread throws
     * [InterruptedException], so that a stopped run is cancelled rather than failed.
     */
    fun blame(file: String, start: Int, end: Int): List<GitBlame>? {
        val workTree = repository.workTree.toPath().toAbsolutePath().normalize()
        // For example, with work tree /repo, root /repo/app and file src/A.kt the path is
        // "app/src/A.kt". Joining the path's name elements always gives "/" separators.
        val path = workTree.relativize(root.resolve(file).normalize()).joinToString("/")
        val result = try {
            Git(repository).blame().setFilePath(path).call()
        } catch (e: JGitInternalException) {
            // JGit wraps the interrupted read (InterruptedIOException) in its own exception.
            throw if (e.cause is InterruptedIOException) InterruptedException().apply { initCause(e) } else e
        } ?: return null
        // The end is cut to the file's line count.
        val last = minOf(end, result.resultContents.size())
        // For a 10-line file, start 12 and end 15 give last = 10, so the answer is an empty list,
        // not null.
        if (start < 1 || last < start) return emptyList()
        // LinkedHashMap keeps each commit in the order of its first line. Uncommitted lines gather
        // under the null key.
        val byCommit = LinkedHashMap<String?, MutableList<Int>>()
        val commits = HashMap<String?, GitBlame>()
        for (line in start..last) {
            // getSourceCommit counts lines from 0.
            val commit = result.getSourceCommit(line - 1)
            val sha = commit?.name
            byCommit.getOrPut(sha) { mutableListOf() } += line
            commits.getOrPut(sha) {
                GitBlame(
                    sha = sha,
                    author = commit?.authorIdent?.name,
                    time = commit?.authorIdent?.whenAsInstant?.toEpochMilli(),
                    subject = commit?.shortMessage ?: "Not committed yet",
                    body = commit?.fullMessage?.substringAfter('\n', "")?.trim().orEmpty(),
                    lines = emptyList(),
                )
            }
        }
        // Every key in byCommit was also put into commits, so getValue finds it.
        return byCommit.map { (sha, lines) -> commits.getValue(sha).copy(lines = lines) }
    }

    /**
     * Closes the JGit repository; blame cannot be used after this.
     */
    override fun close() = repository.close()

    companion object {
        /** Opens the repository whose work tree holds [root]; throws when there is none. */
        fun shared(root: Path): GitRepository {
            val folder = root.toAbsolutePath().normalize()
            // findGitDir walks up from the folder to the nearest git directory and leaves gitDir
            // null when none is found.
            val builder = FileRepositoryBuilder().findGitDir(folder.toFile())
            requireNotNull(builder.gitDir) { "$folder is not inside a git repository." }
            // The folder is kept absolute and normalized so that blame resolves files against it
            // consistently.
            return GitRepository(builder.build(), folder)
        }
    }
}
