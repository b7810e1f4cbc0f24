/*
 * Robolectric tests cover the workshop editor and its draft shelf, sharing and racing a ghost run,
 * and buying a finish in the garage. Each test launches the app, moves through it by tapping
 * labelled controls and checks a.screen, the visible texts and the stored drafts, prefs or garage
 * style. The shelf test launches a second time to show that drafts persist.
 */
package com.soltazo.spinshift

import android.content.Intent
import com.soltazo.spinshift.Screens.find
import com.soltazo.spinshift.Screens.maze
import com.soltazo.spinshift.Screens.tap
import com.soltazo.spinshift.Screens.texts
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkshopGhostGarageTest {

    @Test
    fun editorPlaytestsADraftAndComesBack() {
        val a = Screens.launch()
        // Saving the draft first lets the shelf list it, so the later 'Six by five' tap can find
        // it.
        a.drafts.save(maze)
        tap(a, "Workshop")
        tap(a, "Six by five")
        assertEquals("editor", a.screen)
        tap(a, "Playtest")
        assertEquals("race", a.screen)
        Screens.win(a)
        assertTrue(texts(a).contains("Back to editor"))
        tap(a, "Back to editor")
        assertEquals("editor", a.screen)
        assertTrue(texts(a).contains("Saved on this device · Playtest before publishing"))
    }

    @Test
    fun editorPaintsAWallThatBlocksPlaytestUntilUndone() {
        val a = Screens.launch()
        tap(a, "Workshop")
        tap(a, "New maze")
        tap(a, "Wall")
        Screens.paint(a, 5, 0, 5, 6)
        // Column 5 of the new draft must read wall in all seven rows, that is '1111111'.
        assertEquals("1".repeat(7), (0..6).map { a.drafts.all()[0].course.cell(5, it) }.joinToString(""))
        assertTrue(texts(a).contains("Open a path from start to goal."))
        tap(a, "Playtest")
        assertEquals("editor", a.screen)
        // One Undo clears the whole painted line, so the next Playtest reaches the race.
        tap(a, "Undo")
        tap(a, "Playtest")
        assertEquals("race", a.screen)
    }

    @Test
    fun shelfCreatesDuplicatesDeletesAndKeepsDrafts() {
        val a = Screens.launch()
        tap(a, "Workshop")
        tap(a, "New maze")
        assertEquals("editor", a.screen)
        tap(a, "Back to my mazes")
        assertEquals("workshop", a.screen)
        tap(a, "Duplicate")
        // The titles are sorted because the order on the shelf is not asserted.
        assertEquals(listOf("Untitled maze", "Untitled maze (copy)").sorted(), a.drafts.all().map { it.course.title }.sorted())
        assertTrue(texts(a).contains("Untitled maze (copy)"))
        tap(a, "Delete")
        assertEquals(1, a.drafts.all().size)
        // A second launch reads the same stored drafts and must show only the one left.
        val again = Screens.launch()
        tap(again, "Workshop")
        assertEquals(1, texts(again).count { it.startsWith("Untitled maze") })
    }

    @Test
    fun sharedRunComesBackAsAGhostToRaceAgainst() {
        val a = Screens.launch()
        find<LevelNode>(a)[0].performClick()
        Screens.win(a)
        tap(a, "Share run")
        // The share chooser wraps the real send intent in EXTRA_INTENT, and that intent's
        // EXTRA_TEXT holds the run code.
        val shared = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared code and the run stored under 'races' must decode to the same number of
        // inputs.
        assertEquals(GhostRace.decodeIn(shared)!!.inputs.size, a.prefs.getString("races", "")!!.let { GhostRace.decodeIn(it)!!.inputs.size })
        val course = Campaign.courses[0]
        // The friend's inputs are the pilot's with 30 zero bytes spliced in after the first 100,
        // so 400 inputs become 430.
        val friend = GhostRace.encode(RaceRun(course, "Friend", Pilot.drive(course).let { it.copyOf(100) + ByteArray(30) + it.copyOfRange(100, it.size) }))
        tap(a, "Home")
        tap(a, "Ghost races")
        (find<EditText>(a).single()).setText("garbled SR1-xyz-123")
        tap(a, "Add code")
        assertTrue(texts(a).contains("That code can't be read."))
        find<EditText>(a).single().setText(shared)
        tap(a, "Add code")
        assertTrue(texts(a).contains("That is your own run."))
        // The code must still be found when it sits inside surrounding chat text.
        find<EditText>(a).single().setText("Race me! $friend")
        tap(a, "Add code")
        assertTrue(texts(a).contains("${course.title} vs Friend"))
        assertTrue(texts(a).contains("won"))
        tap(a, "Race the ghost")
        assertEquals("race", a.screen)
        Screens.win(a)
        assertTrue(texts(a).contains("Against the ghost: won"))
        tap(a, "Home")
        tap(a, "Ghost races")
        tap(a, "Remove")
        assertFalse(texts(a).any { it.endsWith("vs Friend") })
    }

    @Test
    fun garageBuysAndEquipsAFinishForTheRaceRotor() {
        val a = Screens.launch()
        tap(a, "Garage")
        assertEquals("100", find<android.widget.TextView>(a).first { it.tag == "value" }.text.toString())
        tap(a, "Nebula")
        // Nebula is 160 short of the 100 Bolts held, so it costs 260.
        assertTrue(texts(a).contains("Need 160 more Bolts"))
        tap(a, "Riptide")
        tap(a, "Unlock · 80 Bolts")
        tap(a, "Buy & equip")
        assertEquals(Finish.TIDE, Garage(a).style().body)
        // Unlocking Riptide for 80 leaves 100 − 80 = 20 Bolts.
        assertEquals("20", find<android.widget.TextView>(a).first { it.tag == "value" }.text.toString())
        assertTrue(texts(a).contains("Equipped"))
    }
}
