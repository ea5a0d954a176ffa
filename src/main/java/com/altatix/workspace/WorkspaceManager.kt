/*
 * Holds the open folder and its index in volatile fields that readers take without locking; open
 * is synchronized, so two opens never build at once.
 */
package com.altatix.workspace

import java.nio.file.Files
import java.nio.file.Path

/** The folder that is open now, and its code index. */
class WorkspaceManager {
    /** The open folder, absolute; null until one is opened. */
    @Volatile
    var root: Path? = null
        private set

    @Volatile
    var index: CodeIndex = CodeIndex.EMPTY
        private set

    /** Opens [folder] and indexes it; the previous folder stays open until the index is built. */
    @Synchronized
    fun open(folder: Path) {
        val root = folder.toAbsolutePath().normalize()
        require(Files.isDirectory(root)) { "$root is not a folder." }
        // index is replaced before root, so a reader may briefly see the new index together with
        // the old root.
        index = CodeIndex.build(root)
        this.root = root
    }
}
