package com.altatix.investigator.store

import com.altatix.client.investigator.CaseReview
import com.altatix.client.investigator.Investigation
import com.altatix.client.investigator.InvestigationList

/** Catalogue of investigations and their case reviews. */
interface InvestigationRepository : AutoCloseable {

    /**
     * Inserts a new investigation; any review it carries is not kept.
     */
    fun save(value: Investigation)

    /**
     * Returns null when no investigation with this id exists under root.
     */
    fun get(root: String, id: String): Investigation?

    fun list(root: String, page: Int): InvestigationList

    /**
     * Applies [change] to one investigation and stores the resulting review in the same
     * transaction; returns null when the investigation does not exist.
     */
    fun review(root: String, id: String, change: (Investigation) -> CaseReview): CaseReview?

    fun delete(root: String, id: String): Boolean
}
