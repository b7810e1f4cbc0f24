/*
 * Feeds each emitted player value into a PlayerCollector built for the activity.
 */
package com.soltazo.spinshift

import co.soltazo.id.SoltazoIdKit

internal class PlayerObserver(
    private val kit: SoltazoIdKit,
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        kit.id.player.collect(ObserveSoltazoPlayerCollector(activity))
    }
}
