/*
 * Declares how a pipeline reports stage marks, reads and free-text updates; NONE implements all
 * three as no-ops for callers that report nothing.
 */
package com.altatix.investigator.pipeline

/** Keeps the person informed about the stages. */
interface StageReporter {
    fun mark(stage: String, status: String, detail: String = "")

    fun read(what: String)

    fun say(detail: String)

    companion object {
        val NONE: StageReporter = object : StageReporter {
            override fun mark(stage: String, status: String, detail: String) {}

            override fun read(what: String) {}

            override fun say(detail: String) {}
        }
    }
}
