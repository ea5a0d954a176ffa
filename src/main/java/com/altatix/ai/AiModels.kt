/*
 * Keeps the provider's settings beside one langchain4j ChatModel and sends every call under the
 * model those settings name. choosing checks a requested model against the offered list and
 * returns a new AiModels over the same ChatModel, leaving the original unchanged. chat stamps that
 * model onto each request.
 */
package com.altatix.ai

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The provider as the person set it up: whether one is [available], the [model] and [thinking]
 * level in use, and the [models] it offers.
 */
data class AiSettings(
    val available: Boolean,
    val model: String,
    val thinking: String? = null,
    val models: List<String> = listOf(model),
)

/** A model and reasoning level asked for; null keeps the one in use. */
data class ModelChoice(val model: String?, val thinking: String?)

/** A model call that cannot be made, with a message the person can act on. */
class AiFailure(override val message: String) : RuntimeException(message)

/** The AI provider: a langchain4j [ChatModel] handed in by the caller, under [settings]. */
class AiModels(
    val settings: AiSettings,
    private val chatModel: ChatModel,
) {
    /** The same provider with [choice] in use; throws [AiFailure] for a model it does not offer. */
    fun choosing(choice: ModelChoice): AiModels {
        val model = choice.model ?: settings.model
        // A null model falls back to the one in use, and that one is checked too. With models [a,
        // b], asking for c throws, while asking for b or for null passes.
        if (model !in settings.models) {
            throw AiFailure("The model $model is not offered; choose one of ${settings.models.joinToString()}.")
        }
        // Thinking falls back on its own, so the choice (b, null) keeps the current thinking
        // level.
        return AiModels(settings.copy(model = model, thinking = choice.thinking ?: settings.thinking), chatModel)
    }

    /**
     * Sends [request] to the chosen model for [purpose]. The call blocks, so it runs on the IO
     * dispatcher and is interrupted when the caller is cancelled.
     */
    suspend fun chat(purpose: String, request: ChatRequest): ChatResponse = runInterruptible(Dispatchers.IO) {
        // Any model name the request already carried is replaced, so settings.model alone decides
        // which model answers.
        chatModel.chat(request.toBuilder().modelName(settings.model).build())
    }
}
