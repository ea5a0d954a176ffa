package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolCall
import tools.jackson.databind.JsonNode

/** What the read-only tools share: reading their arguments. */
internal object Tools {
    /** The most lines one answer shows. */
    const val MAX_LINES = 400

    /** The text argument [name]; throws when it is missing or blank. */
    fun text(call: ToolCall, name: String): String =
        call.arguments.get(name)?.takeIf(JsonNode::isString)?.asString()?.takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("$name is required.")

    /** The whole-number argument [name], or null when it is not given. */
    fun number(call: ToolCall, name: String): Int? =
        call.arguments.get(name)?.takeIf { it.isNumber || it.isString }?.asString()?.toIntOrNull()
}
