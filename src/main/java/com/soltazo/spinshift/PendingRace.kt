/*
 * Builds and tests keys of the form race:uid: that name an account's queued runs.
 */
package com.soltazo.spinshift

// Queued runs are keyed per signed-in account.
object PendingRace {
    fun prefix(uid: String) = "race:$uid:"
    /**
     * The trailing colon keeps uid a from matching race:ab:x, and keys already in live are
     * skipped.
     */
    fun ready(uid: String, key: String, live: Set<String>) =
        key.startsWith(prefix(uid)) && key !in live

    // A run is submittable only when its nonce matches the reservation and it is not finished.
    fun canSubmit(nonce: String, reservation: String?, finished: Boolean) =
        nonce == reservation && !finished
}
