/*
 * Pure helpers for the weekly rotation and for progress scoring: millisecond times are floored to
 * week starts, a 12-week cycle picks three courses, and medals feed xp and levels.
 */
package com.soltazo.spinshift

object FlightProgress {
    private const val WEEK_MS = 7L * 24 * 60 * 60 * 1000
    private const val MONDAY_EPOCH = 4L * 24 * 60 * 60 * 1000
    private const val ROTATION_START = 20_794L * 24 * 60 * 60 * 1000
    const val XP_PER_LEVEL = 300

    /**
     * floorDiv keeps times before MONDAY_EPOCH in the earlier week.
     */
    fun monday(now: Long): Long = Math.floorDiv(now - MONDAY_EPOCH, WEEK_MS) * WEEK_MS + MONDAY_EPOCH
    fun rotation(now: Long): Int = Math.floorMod(Math.floorDiv(monday(now) - ROTATION_START, WEEK_MS), 12L).toInt()
    fun courseIndices(now: Long): List<Int> = rotation(now).let { listOf(it, it + 12, it + 24) }
    fun calendar(now: Long): List<Long> = (0 until 12).map { monday(now) + it * WEEK_MS }
    fun weeklyKey(week: Long, id: String): String = "weekly-medal:${monday(week)}:$id"
    /**
     * 0 bumps earn 3, 1 earns 2, and any more earn 1.
     */
    fun medal(bumps: Int): Int = (3 - bumps.coerceAtLeast(0)).coerceIn(1, 3)
    fun improve(previous: Int, earned: Int): Int = maxOf(previous.coerceIn(0, 3), earned.coerceIn(0, 3))
    fun xp(campaignMedals: List<Int>, weeklyMedals: List<Int>): Int =
        campaignMedals.sumOf { it.coerceIn(0, 3) } * 100 + weeklyMedals.sumOf { it.coerceIn(0, 3) } * 25
    /**
     * Example: 599 xp gives level 2.
     */
    fun level(xp: Int): Int = xp.coerceAtLeast(0) / XP_PER_LEVEL + 1
    fun mastered(medals: List<Int>): Boolean = medals.isNotEmpty() && medals.all { it == 3 }
}
