/*
 * Supplies the fixed palette list and picks a course's theme from it.
 */
package com.soltazo.spinshift

/**
 * A built-in course at chapter 9 gets index 5 and one at chapter -1 gets index 0; any user course
 * gets index 0.
 */
object Themes {
    /**
     * Order matters: built-in chapter n uses entry n.
     */
    val all = listOf(
        Theme("Flight Deck",    0xFF1F8A7F.toInt(), 0xFF62D2BD.toInt(), 0xFF0E5049.toInt()),
        Theme("Switchbacks",    0xFF2F7FD1.toInt(), 0xFF74B8F7.toInt(), 0xFF1A4A85.toInt()),
        Theme("Sanctuaries",    0xFF3C9F56.toInt(), 0xFF83D993.toInt(), 0xFF1D6131.toInt()),
        Theme("Polarity",       0xFF7458D2.toInt(), 0xFFAB92F6.toInt(), 0xFF432C88.toInt()),
        Theme("Pulseworks",     0xFFDF8F1F.toInt(), 0xFFFFC45A.toInt(), 0xFF95560A.toInt()),
        Theme("Event Horizon",  0xFFBF4688.toInt(), 0xFFEF88BF.toInt(), 0xFF732052.toInt()),
    )

    /** Built-in courses (no owner, id starting "spin-") use their chapter's theme; all others the first. */
    fun of(course: Course): Theme =
        all[if (course.owner.isBlank() && course.id.startsWith("spin-")) course.chapter.coerceIn(0, all.lastIndex) else 0]
}
