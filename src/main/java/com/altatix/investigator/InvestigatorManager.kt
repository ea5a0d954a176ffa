/*
 * Declares the suspend operations a caller uses to prepare a scene, start and stop investigations,
 * page through, fetch and delete stored ones, and review a case, plus a StateFlow of live progress
 * snapshots. Calls on stored investigations take a root string, with an id added for get and
 * delete, while engage, verdict, check and note all return the updated CaseReview. As an
 * AutoCloseable, an implementation can be scoped with use so that close runs when the caller
 * finishes.
 */
package com.altatix.investigator

import com.altatix.client.investigator.CaseNoteRequest
import com.altatix.client.investigator.CaseReview
import com.altatix.client.investigator.CheckRequest
import com.altatix.client.investigator.EngageRequest
import com.altatix.client.investigator.Investigation
import com.altatix.client.investigator.InvestigationList
import com.altatix.client.investigator.InvestigationProgress
import com.altatix.client.investigator.InvestigationRequest
import com.altatix.client.investigator.InvestigationScene
import com.altatix.client.investigator.InvestigationStarted
import com.altatix.client.investigator.SceneRequest
import com.altatix.client.investigator.VerdictRequest

import kotlinx.coroutines.flow.StateFlow

interface InvestigatorManager : AutoCloseable {

    /** What's happening right now — a flow of snapshots; consumers collect on whatever scope they own. */
    val live: StateFlow<InvestigationProgress>

    suspend fun scene(request: SceneRequest): InvestigationScene

    suspend fun start(request: InvestigationRequest): InvestigationStarted

    suspend fun stop(root: String): Map<String, Boolean>

    /** One page of investigations. */
    suspend fun list(root: String, page: Int): InvestigationList

    suspend fun get(root: String, id: String): Investigation

    suspend fun delete(root: String, id: String): Map<String, Boolean>

    suspend fun engage(request: EngageRequest): CaseReview

    suspend fun verdict(request: VerdictRequest): CaseReview

    /** The per-file protocol — see [CheckRequest]. */
    suspend fun check(request: CheckRequest): CaseReview

    suspend fun note(request: CaseNoteRequest): CaseReview
}
