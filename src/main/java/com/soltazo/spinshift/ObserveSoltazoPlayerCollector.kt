/*
 * Handles each player emission by refreshing the badge, publishing the card and retrying results
 * on a uid change. It rebuilds the friends hub when an earlier user is replaced. previousUid is
 * written last so these checks see the old value.
 */
package com.soltazo.spinshift

import co.soltazo.id.Player
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveSoltazoPlayerCollector(
    private val activity: MainActivity,
) : FlowCollector<Player?> {
    override suspend fun emit(value: Player?) {
        activity.updateBadge()
        if (value != null) {
            activity.publishCard()
            if (activity.previousUid != value.uid) activity.retryResults(value.uid)
        }
        if (activity.screen == "friends" && activity.previousUid != null && activity.previousUid != value?.uid) activity.raceHub()
        activity.previousUid = value?.uid
    }
}
