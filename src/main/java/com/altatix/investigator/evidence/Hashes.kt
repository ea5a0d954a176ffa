/*
 * Hex-encodes a SHA-256 digest as 64 lowercase characters, two per byte.
 */
package com.altatix.investigator.evidence

import java.security.MessageDigest

object Hashes {
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
}
