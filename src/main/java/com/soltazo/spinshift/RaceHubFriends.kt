/*
 * Fills a race hub column with friend duel options, gated by the player's age band. Unknown or
 * child bands get a note and a practice control instead of invitations. Other bands get one
 * control per friend that sends a challenge on this course.
 */
package com.soltazo.spinshift

import android.widget.LinearLayout

import co.soltazo.id.AgeBand
import co.soltazo.id.compose.DrawerPage

internal class RaceHubFriends(
    private val activity: MainActivity,
    private val course: Course,
) {
    suspend operator fun invoke(s: FriendRace, uid: String, v: LinearLayout) {
        val band = s.id.getAgeBand()
        if (band == AgeBand.UNKNOWN || band == AgeBand.CHILD) {
            activity.note(
                v,
                if (band == AgeBand.UNKNOWN) "Choose your age group in Friends before sending invitations."
                else "Friend duels are available from age 13.",
            )
            // An unknown band can be set in Friends, so only that case gets the link.
            if (band == AgeBand.UNKNOWN) {
                activity.control(
                    v,
                    "Friends",
                    true,
                ) { activity.drawer?.invoke(DrawerPage.FRIENDS) }
            }
            activity.control(v, "Practice", false) {
                // Clears the preview and ghost before starting a spar on this course.
                activity.preview = null
                activity.raceGhost = null
                activity.start(course, "spar")
            }
            return
        }
        val friends = s.id.friends()
        if (friends.isEmpty()) activity.note(v, "Add a friend with their Soltazo ID.")
        // A blank display name falls back to the friend's tag.
        friends.forEach { summary ->
            activity.control(
                v,
                summary.displayName.ifBlank { summary.tag },
                false,
            ) { activity.sendChallenge(uid, summary.uid, course) }
        }
        activity.control(v, "Manage friends", false) {
            activity.drawer?.invoke(DrawerPage.FRIENDS)
        }
    }
}
