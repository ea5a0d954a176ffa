/*
 * One-method callback taking a title and a message; NONE ignores both, for callers that want no
 * notice.
 */
package com.altatix.notification

/** Tells the person about something that finished while they looked elsewhere. */
fun interface Notifier {
    fun notify(title: String, message: String)

    companion object {
        /** Tells no one. */
        val NONE: Notifier = Notifier { _, _ -> }
    }
}
