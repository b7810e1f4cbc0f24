/*
 * Checks that the campaign lists spin-001 to spin-036 in order, that each course is valid, and
 * that Pilot's inputs win each one on replay.
 */
package com.soltazo.spinshift

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CampaignTest {
    @Test
    fun everyCourseIsValidAndWinnableByReplay() {
        assertEquals((1..36).map { "spin-%03d".format(it) }, Campaign.courses.map { it.id })
        Campaign.courses.forEachIndexed { i, c ->
            assertEquals(c.id, i / 12, c.chapter)
            assertTrue(c.id, c.valid())
            val result = GhostRace.replay(c, Pilot.drive(c))
            assertTrue("${c.id}: $result", result.won)
        }
    }
}
