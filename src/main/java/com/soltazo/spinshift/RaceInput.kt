/*
 * Packs a stick reading into one byte and unpacks it into a vector and a boost flag. Stick turns
 * raw axes into that byte and remembers its last strength and direction, so each instance serves
 * one input stream.
 */
package com.soltazo.spinshift

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Stick input packed into one byte: bit 7 is boost, bits 5–6 the strength
 * (0 none, 1 half, 2 full; 3 is invalid) and bits 0–4 one of 32 directions.
 * With strength 0 the direction bits stay clear.
 */
object RaceInput {
    const val DIRS = 32
    private const val BOOST = 0x80

    /**
     * StrictMath makes these tables identical on every device; entry k holds the angle k × 2π /
     * 32.
     */
    private val cosT = FloatArray(DIRS) { StrictMath.cos(it * 2.0 * PI / DIRS).toFloat() }
    private val sinT = FloatArray(DIRS) { StrictMath.sin(it * 2.0 * PI / DIRS).toFloat() }

    /**
     * For example, of(5, 2, true) gives 0x80 | 0x40 | 5 = 0xC5.
     */
    fun of(dir: Int, strength: Int, boost: Boolean): Int =
        (if (boost) BOOST else 0) or
            if (strength == 0) 0 else ((strength shl 5) or (dir and 31))

    fun valid(v: Int): Boolean =
        v in 0..255 && ((v shr 5) and 3) != 3 && (v and 127) !in 1..31

    private fun scale(v: Int): Float = when ((v shr 5) and 3) {
        1 -> 0.5f
        2 -> 1f
        else -> 0f
    }

    fun dx(v: Int): Float = cosT[v and 31] * scale(v)
    fun dy(v: Int): Float = sinT[v and 31] * scale(v)
    fun boost(v: Int): Boolean = (v and BOOST) != 0

    /**
     * Stateful analog capture. Strength thresholds have hysteresis, and the
     * direction only changes once the stick is more than 0.7 of a step away
     * from the current one, so noise near a boundary does not flip the byte.
     */
    class Stick {
        private var dir = -1
        private var strength = 0

        fun quantize(ax: Float, ay: Float, boost: Boolean): Int {
            val m = hypot(ax, ay)
            strength = when (strength) {
                // From rest, a magnitude of 0.70 gives half strength, which holds until it rises
                // to 0.80 or drops below 0.12; full strength falls back to half below 0.64.
                0 -> when { m >= 0.72f -> 2; m >= 0.20f -> 1; else -> 0 }
                1 -> when { m >= 0.80f -> 2; m < 0.12f -> 0; else -> 1 }
                else -> when { m < 0.12f -> 0; m < 0.64f -> 1; else -> 2 }
            }
            if (strength == 0) {
                // Clearing dir makes the next press take the nearest direction outright.
                dir = -1
                return of(0, 0, boost)
            }
            val raw = (atan2(ay, ax) / (2.0 * PI / DIRS)).toFloat()
            val current = Math.floorMod(raw.roundToInt(), DIRS)
            dir = if (dir < 0) {
                current
            } else {
                val turn = raw - dir
                // Wraps the gap into -16..16: dir 31 and raw -0.6 give -31.6 + 32 = 0.4, which is
                // within 0.7, so 31 is kept.
                val circular = turn - (turn / DIRS).roundToInt() * DIRS
                if (abs(circular) > 0.7f) current else dir
            }
            return of(dir, strength, boost)
        }
    }
}
