/*
 * Gives the bodies of the investigator's requests: starting an investigation, reading a report
 * into a scene, and the review actions. Each review action names its case by folder [root] and
 * case id. It names a suspect or a check by its index in the analysis's lists.
 */
package com.altatix.client.investigator

import com.altatix.client.request.MediaAttachment

/** A report to investigate in the folder [root]. */
data class InvestigationRequest(
    val root: String,
    val issue: String,
    val deployment: String = "",
    val attachments: List<MediaAttachment> = emptyList(),
    val pointed: List<PointedCode> = emptyList(),
    val model: String? = null,
    val thinking: String? = null,
)

/** A report to read into a scene, without investigating it. */
data class SceneRequest(val root: String, val issue: String)

/**
 * The answer to starting an investigation: the id it is known by.
 */
data class InvestigationStarted(val id: String)

/** Code the person pointed at with `@`: a file, a folder, or one declaration when [symbolId] is set. */
data class PointedCode(val path: String, val label: String, val symbolId: String? = null)

/** The reviewer looked at a suspect one [way]: read, check or voice. */
data class EngageRequest(val root: String, val id: String, val suspect: Int, val way: String)

/** A verdict on one suspect; a null [verdict] clears it. */
data class VerdictRequest(val root: String, val id: String, val suspect: Int, val verdict: String?, val note: String = "")

/** A next check marked done or undone, with what was observed. */
data class CheckRequest(val root: String, val id: String, val check: Int, val done: Boolean, val observed: String = "")

data class CaseNoteRequest(val root: String, val id: String, val note: String)
