/*
 * Builds the single JsonMapper used to read and write JSON, and offers a shortcut that writes any
 * value as text.
 */
package com.altatix.client

import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinFeature
import tools.jackson.module.kotlin.KotlinModule

/**
 * The one JSON mapper the product shares, so what one part writes another reads back whole.
 *
 * A null or unknown field reads as the class's default rather than failing, because the same
 * mapper reads a model's partial answers.
 */
object Json {
    /**
     * With NullIsSameAsDefault, an explicit JSON null for a parameter that has a default takes
     * that default. For example, {"title": null, "extra": 1} reads into InvestigationAnalysis with
     * title "" and the extra field ignored.
     */
    val mapper: JsonMapper = JsonMapper.builder()
        .addModule(KotlinModule.Builder().enable(KotlinFeature.NullIsSameAsDefault).build())
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build()

    /** [value] as JSON text. */
    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
