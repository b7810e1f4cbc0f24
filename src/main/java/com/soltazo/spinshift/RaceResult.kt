/*
 * Outcome of one race: whether it was won, plus three counts.
 */
package com.soltazo.spinshift

data class RaceResult(
    val won: Boolean,
    val ticks: Int,
    val bumps: Int,
    val frames: Int,
)
