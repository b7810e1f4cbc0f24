/*
 * Holds one hazard's type, fixed anchor, phase, and module-writable position and cooldown.
 */
package com.soltazo.spinshift

class Hazard(
    val type: HazardType, val baseX: Float, val baseY: Float, internal val phase: Int,
) {
    var x = baseX
        internal set
    var y = baseY
        internal set
    var cooldown = 0
        internal set
    val radius get() = if (type == HazardType.SPRING) 7f else 10f
}
