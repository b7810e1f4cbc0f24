/*
 * Holds the three equipped finishes immutably; get reads a slot by part, and with returns a copy
 * that changes only the slot matching the item's part.
 */
package com.soltazo.spinshift

/**
 * What is equipped: one finish each for body, hub and trail.
 *
 * Defaults: Classic body, brass hub, sparks trail.
 */
data class RotorStyle(
    val body: Finish = Finish.CLASSIC,
    val hub: Finish = Finish.BRASS,
    val trail: Finish = Finish.SPARK,
) {
    operator fun get(part: Part): Finish = when (part) {
        Part.BODY -> body
        Part.HUB -> hub
        Part.TRAIL -> trail
    }

    /** Equip [item] into its own part. */
    fun with(item: Finish): RotorStyle = when (item.part) {
        // The slot comes from item.part, never from the caller.
        Part.BODY -> copy(body = item)
        Part.HUB -> copy(hub = item)
        Part.TRAIL -> copy(trail = item)
    }

}
