package com.altatix.investigator.reasoning

import com.altatix.ai.AiModels
import com.altatix.ai.ModelChoice
import com.altatix.ai.ModelJson
import com.altatix.client.Json
import com.altatix.investigator.InvestigationException
import com.altatix.investigator.InvestigationLimits

import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

/**
 * Asks the configured model questions and decodes its answers.
 */
class ModelGateway(private val models: AiModels) {

  /** The model in use. */
  val model: String get() = models.settings.model

  /**
   * Asks the model a question in one turn.
   *
   * The model and its reasoning level are settled through [AiModels.choosing] before the question
   * is put to it.
   */
  suspend fun ask(system: String, input: String): String {
    // The choice is made again on every ask, from the settings as they stand at that call.
    val chosen = models.choosing(ModelChoice(models.settings.model, models.settings.thinking))
    val request = ChatRequest.builder()
      .messages(SystemMessage.from(system), UserMessage.from(input))
      .build()
    val response = chosen.chat(PURPOSE, request)
    // A reply with no text comes back as an empty string.
    return response.aiMessage().text().orEmpty()
  }

  /**
   * An answer decoded onto a type.  An answer without a readable object decodes to null; an
   * oversized answer throws.
   */
  inline fun <reified T> decode(text: String): T? {
    // The size check runs first, so an oversized answer throws rather than decoding to null.
    guard(text)
    return json(text)?.let {
      // An object that does not map onto T also gives null, not an exception.
      runCatching { Json.mapper.readValue(it, T::class.java) }.getOrNull()
    }
  }

  /** Refuses an answer larger than 512 KiB. */
  fun guard(text: String) {
    // The limit is counted in UTF-8 bytes, not characters, so 300,000 two-byte characters
    // (600,000 bytes) are refused.
    if (text.toByteArray(Charsets.UTF_8).size > InvestigationLimits.MAX_RESPONSE_BYTES) {
      throw InvestigationException(
        502,
        "The model's answer was larger than an investigation allows. Nothing was saved; try again.",
      )
    }
  }

  companion object {
    /** The purpose model calls are made under. */
    const val PURPOSE: String = "investigation"

    /** The purpose name for readings. */
    const val READING: String = "$PURPOSE-reading"

    /** The JSON object within a model's answer, if there is one. */
    fun json(text: String): String? = ModelJson.objectIn(text)
  }
}
