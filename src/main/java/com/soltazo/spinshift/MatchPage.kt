/*
 * Builds the detail page for one duel and draws each side's result on an animated rail. The body
 * loads the match and then adds a heading and a course panel. It then shows one state: a pending
 * invitation, a decline, both lanes with an outcome, a start button or a sync note. Actions
 * rebuild this page or the inbox, or start a race, through onlinePage. Practice and Refresh follow
 * whichever state was drawn.
 */
package com.soltazo.spinshift

import android.widget.FrameLayout
import android.widget.LinearLayout
import co.soltazo.id.compose.DrawerPage
import kotlin.math.min

internal suspend fun MainActivity.matchPageBody(s: FriendRace, uid: String, v: LinearLayout, owner: String, key: String) {
    // The page must be built for the match owner, so a mismatch fails fast instead of showing
    // another user's match.
    check(uid == owner)
    val m = s.load(uid, key)
    // Loading suspends, so the view may be detached or s.current(uid) may no longer hold by now;
    // returning here avoids drawing onto a stale page.
    if (!v.isAttachedToWindow || !s.current(uid)) return
    val id = s.id
    val f = id.friends().firstOrNull { it.uid == m.other }
    // The same guard is repeated after the friends lookup, before anything is added to the view.
    if (!v.isAttachedToWindow || !s.current(uid)) return
    // A blank display name falls back to the tag, while a null display name or a missing friend
    // shows "Former friend".
    val name = f?.let { friend -> friend.displayName?.ifBlank { friend.tag } } ?: "Former friend"
    v.addView(title("VS  $name", 22f, 0xFFFFC531.toInt()))
    v.space(8)
    v.coursePanel(m.course)
    if (m.state == "pending") {
        // Only the invited side gets Accept and Decline; the sender just waits.
        if (m.incoming) {
            v.note("Accept now. Your attempt starts only when you tap Start duel.")
            v.control("Accept", true) {
                onlinePage("Invitation") { api, user, list ->
                    check(uid == user)
                    api.decide(m, true)
                    if (list.isAttachedToWindow) matchPage(key, uid)
                }
            }
            v.control("Decline") {
                onlinePage("Invitation") { api, user, list ->
                    check(uid == user)
                    api.decide(m, false)
                    if (list.isAttachedToWindow) inbox(true)
                }
            }
        } else v.note("Invite sent. Waiting for $name.")
    } else if (m.state == "declined") {
        v.note("Invitation declined.")
    } else {
        val mine = m.mine?.result
        val theirs = m.theirs?.result
        laneStrip(v, mine, theirs, "You", mine, false)
        laneStrip(v, mine, theirs, name, theirs, true)
        if (mine != null && theirs != null) {
            // A positive cmp counts as our win and zero as a draw.
            val cmp = GhostRace.compare(mine, theirs)
            val win = if (cmp == 0) "Draw" else if (cmp > 0) "You win" else "$name wins"
            // A margin is added only when both runs finished and one ranks ahead: with equal ticks
            // the tie was broken on bumps, otherwise the time gap is shown.
            val margin = if (mine.won && theirs.won && cmp != 0) if (mine.ticks == theirs.ticks) " · fewer bumps" else " · ${gap(mine, theirs)}" else ""
            v.addView(title(win + margin, 23f, 0xFFFFC531.toInt()))
            v.space(10)
            // Rematch needs the opponent to still be a friend; otherwise the user is sent to the
            // friends drawer.
            if (f != null) v.control("Rematch", true) { sendChallenge(uid, m.other, m.course) }
            else v.control("Add friend") { drawer?.invoke(DrawerPage.FRIENDS) }
        } else if (!m.reserved && f != null) {
            v.note("One try · 5 min. Quitting forfeits. Fastest finish wins, then fewest bumps.")
            v.control("Start duel", true) {
                onlinePage("Starting duel", true) { api, user, list ->
                    check(user == uid)
                    val reserved = api.reserve(m)
                    if (list.isAttachedToWindow && api.current(uid)) {
                        // These fields are set before start so the duel run sees the ticket, and
                        // the opponent's ghost is only replayed if it recorded inputs.
                        ticket = reserved
                        preview = m
                        raceGhost = m.theirs?.takeIf { it.inputs.isNotEmpty() }
                        start(m.course, "duel")
                    } else {
                        // The attempt was reserved but cannot be raced here: submit it empty
                        api.finish(reserved, byteArrayOf())
                        retryResults(uid)
                    }
                }
            }
        } else if (mine == null && m.reserved) v.note("Attempt reserved. Waiting for the result to sync.")
    }
    // Practice runs the same course in spar mode with the ghost but never reserves an attempt.
    v.control("Practice") { preview = m; raceGhost = m.theirs?.takeIf { it.inputs.isNotEmpty() }; start(m.course, "spar") }
    // Pending uploads are retried first so the rebuilt page can pick up a synced result.
    v.control("Refresh") { retryResults(uid); matchPage(key, uid) }
}

/**
 * Draws one lane: a card with the label, the time and bumps or a status, and a RaceDial marker on
 * a rail below it.
 */
private fun MainActivity.laneStrip(v: LinearLayout, mine: RaceResult?, theirs: RaceResult?, who: String, r: RaceResult?, reverse: Boolean) {
    val strip = darkCard()
    strip.addView(kicker(who, 0xFFFFC531.toInt()))
    strip.addView(title(r?.let { if (it.won) "${clock(it.ticks)} · ${it.bumps} bumps" else "Did not finish" } ?: "Waiting", 19f))
    val rail = FrameLayout(this)
    val marker = RaceDial(this, 1f, reverse)
    rail.addView(marker, dp(34), dp(34))
    strip.addView(rail)
    rail.post {
        // Posting waits for layout so widths are measured; run is the marker's travel, clamped to
        // zero when the marker is wider than the rail.
        val run = (rail.width - marker.width).coerceAtLeast(0).toFloat()
        // The faster finish fills the rail; this run's marker stops in proportion to it
        val fraction = if (r?.won == true) min(mine?.takeIf { it.won }?.ticks ?: r.ticks, theirs?.takeIf { it.won }?.ticks ?: r.ticks).toFloat() / r.ticks else 0f
        // With reduced motion the marker jumps into place; otherwise it slides over 540 ms.
        if (reduceMotion()) marker.translationX = run * fraction
        else marker.animate().translationX(run * fraction).setDuration(540).start()
    }
    v.addView(strip)
    v.space(8)
}
