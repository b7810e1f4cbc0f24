/*
 * Robolectric tests drive the launched app through the Screens helpers and check three things: the
 * fresh home map, a win on the first course and a loss from driving into a wall. Each outcome is
 * read from a.screen, content descriptions, visible texts and the medal count in a.prefs.
 */
package com.soltazo.spinshift

import com.soltazo.spinshift.Screens.find
import com.soltazo.spinshift.Screens.idle
import com.soltazo.spinshift.Screens.steer
import com.soltazo.spinshift.Screens.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mapShowsThreeChaptersAndThisWeeksFlights() {
        val a = Screens.launch()
        assertEquals("home", a.screen)
        val nodes = find<LevelNode>(a)
        assertEquals(36, nodes.size)
        assertTrue(nodes[0].contentDescription.endsWith("next"))
        // The chapter bars share one description, which is split on ', ' into one entry per
        // chapter; each entry reads 0 of 36 on a fresh launch.
        assertEquals(listOf("1 0 of 36 stars", "2 0 of 36 stars", "3 0 of 36 stars"), find<ChapterBars>(a).single().contentDescription.split(", "))
        assertEquals(3, texts(a).count { it.startsWith("CHAPTER ") })
        assertEquals(3, texts(a).count { it.endsWith("stars this week") })
    }

    @Test
    fun winningTheFirstCourseShowsStarsAndProgress() {
        val a = Screens.launch()
        find<LevelNode>(a)[0].performClick()
        idle()
        assertEquals("race", a.screen)
        Screens.win(a)
        assertEquals("result", a.screen)
        val hero = find<ResultsHero>(a).single().contentDescription.toString()
        assertTrue(hero, hero.startsWith("Course clear!. ") && !hero.contains(" 0 of 3"))
        Screens.tap(a, "Home")
        val stars = a.prefs.getInt("medal:spin-001", 0)
        assertTrue(stars > 0)
        // The 108 is 36 courses at up to 3 stars each, which matches the three chapter bars of 36.
        assertEquals("$stars of 108 stars", find<ProgressRing>(a).single().contentDescription)
        // XP shows as 100 per star, so 2 stars give 200 XP.
        assertTrue(texts(a).contains("${stars * 100} XP"))
        assertTrue(find<LevelNode>(a)[1].contentDescription.endsWith("next"))
    }

    @Test
    fun crashingIntoWallsUntilHealthIsGoneLoses() {
        val a = Screens.launch()
        find<LevelNode>(a)[0].performClick()
        val race = find<RaceView>(a).single()
        val c = race.engine.course
        val pilot = Pilot(c)
        // Leave the safe start for the first plain cell that has a wall beside it, then push into that wall.
        val k = (1 until pilot.path.lastIndex).first { i ->
            val (x, y) = pilot.path[i]
            c.cell(x, y) == '0' && listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1).any { (dx, dy) -> c.cell(x + dx, y + dy) == '1' }
        }
        // Pilot inputs are fed until its target index passes k, which the test takes as having
        // reached that cell.
        while (pilot.target <= k) steer(race, pilot.next(race.engine))
        val (x, y) = pilot.path[k]
        // Each direction value is paired with the cell step it faces, and the first pair whose
        // neighbour is a wall is used; a '1' at x+1, for example, gives 0.
        val dir = listOf(0 to (1 to 0), 8 to (0 to 1), 16 to (-1 to 0), 24 to (0 to -1)).first { (_, d) -> c.cell(x + d.first, y + d.second) == '1' }.first
        repeat(3000) { if (a.screen == "race") steer(race, RaceInput.of(dir, 2, false)) }
        idle()
        assertEquals("result", a.screen)
        assertEquals("Rotor down", find<ResultsHero>(a).single().contentDescription)
        assertEquals(0, a.prefs.getInt("medal:spin-001", 0))
    }
}
