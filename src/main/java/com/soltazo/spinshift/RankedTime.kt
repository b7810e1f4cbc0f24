package com.soltazo.spinshift

/** One row of a leaderboard. */
data class RankedTime(
    val alias: String,
    val ticks: Int,
    val bumps: Int,
)
