/*
 * Passes a player uid to the race API's clean call.
 */
package com.soltazo.spinshift

internal class RaceCleaner(private val api: FriendRace) {
    suspend operator fun invoke(uid: String) { api.clean(uid) }
}
