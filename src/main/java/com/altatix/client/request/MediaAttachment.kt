/*
 * Carries an attached file as base64 text, with a check that finds the first file a request cannot
 * take.
 */
package com.altatix.client.request

import java.util.Base64

/** A file attached to a request, its bytes carried as base64 [data]. */
data class MediaAttachment(
    val name: String,
    val mediaType: String,
    val data: String,
) {
    companion object {
        /**
         * Names the first file a request cannot take (no name, no media type, or data that is
         * empty or not base64), or null when every file can be taken.
         */
        fun problem(files: List<MediaAttachment>): String? = files.firstNotNullOfOrNull { file ->
            when {
                file.name.isBlank() -> "An attached file has no name."
                file.mediaType.isBlank() -> "${file.name} has no media type."
                // A decode that throws counts as null, and null and empty bytes both fail the `!=
                // true` test. So "" and data with any character outside the base64 alphabet, line
                // breaks included, are both named here. Checks run in order and stop at the first
                // one that fails.
                runCatching { Base64.getDecoder().decode(file.data) }.getOrNull()?.isNotEmpty() != true ->
                    "${file.name} is empty or not encoded as base64."
                else -> null
            }
        }
    }
}
