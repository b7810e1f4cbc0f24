/*
 * Sends a challenge to a target friend on a course, then opens its match page if the list is still
 * attached.
 */
package com.soltazo.spinshift

import android.widget.LinearLayout

internal class ChallengeSender(
    private val uid: String,
    private val target: String,
    private val course: Course,
    private val activity: MainActivity,
) {
    suspend operator fun invoke(s: FriendRace, who: String, v: LinearLayout) {
        // Fails unless the page uid matches.
        check(uid == who)
        val key = s.send(uid, target, course)
        if (v.isAttachedToWindow) activity.matchPage(key, who)
    }
}
