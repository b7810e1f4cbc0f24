/*
 * Returns the uid of what the race identity's ready call yields.
 */
package com.soltazo.spinshift

internal class RaceUidLookup(private val race: FriendRace) {
    suspend operator fun invoke(): String = race.id.ready().uid
}
