/*
 * Flushes a finished run's results; on success it reopens the match page if the view is still
 * attached, otherwise it queues retries and offers Retry.
 */
package com.soltazo.spinshift

import android.widget.LinearLayout

internal suspend fun MainActivity.finishOfficialBody(api: FriendRace, uid: String, v: LinearLayout, t: Ticket) {
    check(uid == t.match.uid)
    if (api.flush(uid)) {
        if (v.isAttachedToWindow) matchPage(t.match.id, uid)
    } else {
        retryResults(uid)
        v.note("Saved here. Your result will upload when connected.")
        v.control("Retry") { finishSync(t.match) }
    }
}
