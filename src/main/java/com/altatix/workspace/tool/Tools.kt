package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolCall
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** What the read-only tools share: their arguments. */
internal object Tools {
    /** The most lines one answer shows. */
    const val MAX_LINES = 400

    /** The arguments of a tool that takes one declaration by its name. */
    val BY_NAME: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("name", "the declaration's name, or Owner.name")
        .required("name")
        .build()

    /** The text argument [name]; throws when it is missing or blank. */
    fun text(call: ToolCall, name: String): String =
        call.arguments.get(name)?.takeIf(JsonNode::isString)?.asString()?.takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("$name is required.")

    /** The whole-number argument [name], or null when it is not given. */
    fun number(call: ToolCall, name: String): Int? =
        call.arguments.get(name)?.takeIf { it.isNumber || it.isString }?.asString()?.toIntOrNull()
}
