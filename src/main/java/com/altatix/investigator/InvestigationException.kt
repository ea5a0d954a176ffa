package com.altatix.investigator

/**
 * Thrown for a request problem the client can act on, with a [status] that classifies it.
 */
class InvestigationException(
    val status: Int,
    override val message: String,
) : RuntimeException(message)
