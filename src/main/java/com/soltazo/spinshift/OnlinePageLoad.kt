/*
 * Builds one online race page into a list and checks a generation stamp before each UI change. It
 * looks up the player uid with a timeout, appends a fresh column and lets the supplied action fill
 * it. It then drops the older children. If loading fails, it shows a message that matches the
 * error type, plus recovery controls, unless a newer page has taken over.
 */
package com.soltazo.spinshift

import android.widget.LinearLayout

import co.soltazo.id.compose.DrawerPage

import com.google.firebase.firestore.FirebaseFirestoreException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

internal class OnlinePageLoad(
    private val stamp: Int,
    private val activity: MainActivity,
    private val reconcile: Boolean,
    private val list: LinearLayout,
    private val action: suspend (FriendRace, String, LinearLayout) -> Unit,
    private val race: FriendRace,
) {
    suspend operator fun invoke() {
        try {
            // A null after 12 seconds becomes an Offline error, which the catch below handles.
            val uid = withTimeoutOrNull(12_000) { RaceUidLookup(race)() }
                ?: throw IllegalStateException("Offline")
            // A newer page started while this one waited, so only the result retry may still run.
            if (stamp != activity.generation) {
                if (reconcile) activity.retryResults(uid)
                return
            }
            val content = activity.vertical()
            list.addView(content)
            action(race, uid, content)
            // Only touch the list if no newer page was built while suspended.
            if (stamp == activity.generation) list.removeViews(0, list.childCount - 1)
            // When race.current rejects this uid, the user falls back to the race hub.
            if (stamp == activity.generation && !race.current(uid)) activity.raceHub()
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not shown as a load failure.
            throw e
        } catch (e: Exception) {
            // Retry pending results for the signed-in player, if known.
            if (reconcile) race.id.player.value?.uid?.let { activity.retryResults(it) }
            if (stamp != activity.generation) return
            // This also clears any column that was only partly filled.
            list.removeAllViews()
            activity.note(
                list,
                when {
                    e is IllegalArgumentException ->
                        "This race needs a matching version of Spinshift."
                    e is FirebaseFirestoreException &&
                        e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED ->
                        "Check your Soltazo ID, age and friendship. Duels require mutual friends aged 13+."
                    else -> "Race unavailable. Check your connection and refresh your duels."
                },
            )
            activity.control(list, "Refresh duels", true) { activity.inbox(false) }
            activity.control(list, "Friends", false) { activity.drawer?.invoke(DrawerPage.FRIENDS) }
            activity.control(list, "Offline ghosts", false) { activity.races() }
        }
    }
}
