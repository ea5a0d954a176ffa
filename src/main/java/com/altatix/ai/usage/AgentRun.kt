package com.altatix.ai.usage

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.withContext

/** Runs [block] as one named agent run, so its model calls are told apart from others'. */
suspend fun <T> asAgentRun(name: String, block: suspend () -> T): T = withContext(CoroutineName(name)) { block() }
