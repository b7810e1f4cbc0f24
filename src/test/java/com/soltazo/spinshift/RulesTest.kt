/*
 * Checks the rules behind courses, the draft shelf, ghost codes, race ranking, the race book,
 * official verification, the garage, weekly flights, the stick and pending races. Robolectric
 * supplies the SharedPreferences the garage check needs. A winning input run for the first
 * campaign course, made by Pilot.drive, is the reference run for the ghost, race book and
 * verification checks.
 */
package com.soltazo.spinshift

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val course = Campaign.courses[0]
    /**
     * Input bytes that win the first campaign course; the ghost, race book and verification checks
     * below build on it.
     */
    private val win = Pilot.drive(course)

    @Test
    fun courseValidityNeedsSizeOpenEndsAndAPath() {
        // A fully open 4×4 grid from corner to corner is the valid baseline, and each copy below
        // changes one thing.
        val open = Course("c", "T", 4, 4, "0".repeat(16), 0, 0, 3, 3)
        assertTrue(open.valid())
        // These copies are refused: a 3-wide grid, an unknown cell '5', a blank title, a goal on
        // the start, a '3' on the goal cell, and a row of '1' cells that cuts the path.
        assertFalse(open.copy(width = 3, cells = "0".repeat(12)).valid())
        assertFalse(open.copy(cells = "5" + "0".repeat(15)).valid())
        assertFalse(open.copy(title = " ").valid())
        assertFalse(open.copy(goalX = 0, goalY = 0).valid())
        assertFalse(open.copy(cells = "0".repeat(15) + "3").valid())
        assertFalse(open.copy(cells = "0000" + "0000" + "1111" + "0000").valid())
        // Putting '3' and '4' in the two left cells of that row makes the course valid again, so
        // those cells do not block the path.
        assertTrue(open.copy(cells = "0000" + "0000" + "3411" + "0000").valid())
    }

    @Test
    fun shelfPutsNewestFirstCapsAndCopiesTitles() {
        var list = emptyList<Draft>()
        // Thirty-one puts with rising times leave 30 drafts, with the newest, d30, first and the
        // oldest, d0, dropped.
        repeat(31) { list = Shelf.put(list, Shelf.blank(id = "d$it"), it.toLong()) }
        assertEquals(30, list.size)
        assertEquals("d30", list[0].id)
        assertFalse(list.any { it.id == "d0" })
        // Putting d5 again moves it to the front without growing the list.
        list = Shelf.put(list, Shelf.blank(id = "d5", title = "Five"), 99)
        assertEquals(listOf("d5", "d30"), list.take(2).map { it.id })
        assertEquals(30, list.size)
        // Duplicating an unknown id returns the list unchanged, paired with null.
        assertEquals(list to null, Shelf.duplicate(list, "nope", 1))
        assertEquals("Five (copy)", Shelf.duplicate(list, "d5", 1, "new").second!!.title)
        // A blank title copies as "Untitled maze". A 60-character title is cut to 53, so adding
        // the 7 characters of " (copy)" gives 60.
        assertEquals("Untitled maze (copy)", Shelf.copyTitle("  "))
        assertEquals("a".repeat(53) + " (copy)", Shelf.copyTitle("a".repeat(60)))
        // markPublished gives exactly one draft the published id, and unpublished clears that id
        // from every draft.
        val published = Shelf.markPublished(list, list[1].course, "pub", 100)
        assertEquals(listOf("pub"), published.filter { it.publishedId.isNotEmpty() }.map { it.publishedId })
        assertTrue(Shelf.unpublished(published, "pub").all { it.publishedId.isEmpty() })
    }

    @Test
    fun ghostCodesRoundTripAndRefuseTamperingAndLosses() {
        // The name is tidied to "Ann Lee": the "!!" is dropped, the runs of spaces collapse and
        // the ends are trimmed.
        val code = GhostRace.encode(RaceRun(course, "  Ann!!   Lee ", win))
        val back = GhostRace.decode(code)!!
        assertEquals("Ann Lee", back.by)
        assertEquals(course, back.course)
        assertTrue(win.contentEquals(back.inputs))
        // decodeIn finds a code inside other text even when it is split over lines, and
        // re-encoding it gives the original code.
        assertEquals(code, GhostRace.decodeIn("Race me!\n${code.chunked(20).joinToString("\n")} now")!!.let(GhostRace::encode))
        // Changing the last character of the body, or the four characters after the last dash,
        // makes decode return null.
        val body = code.substringBeforeLast('-')
        val flipped = body.dropLast(1) + (if (body.last() == 'A') 'B' else 'A')
        assertNull(GhostRace.decode(flipped + "-" + code.substringAfterLast('-')))
        assertNull(GhostRace.decode(body + if (code.endsWith("-0000")) "-0001" else "-0000"))
        // Codes whose run is cut in half, or padded with ten zero bytes, also fail to decode.
        assertNull(GhostRace.decode(GhostRace.encode(RaceRun(course, "A", win.copyOf(win.size / 2)))))
        assertNull(GhostRace.decode(GhostRace.encode(RaceRun(course, "A", win + ByteArray(10)))))
    }

    @Test
    fun compareRanksWinsThenTicksThenBumps() {
        // A win beats null, and a loss ranks below a win. Two losses compare equal whatever their
        // numbers. Fewer ticks beat fewer bumps (100 ticks with 2 bumps over 101 with 0), and at
        // equal ticks fewer bumps win.
        val fast = RaceResult(true, 100, 2, 100)
        assertTrue(GhostRace.compare(fast, null) > 0)
        assertTrue(GhostRace.compare(RaceResult(false, 1, 0, 1), fast) < 0)
        assertEquals(0, GhostRace.compare(RaceResult(false, 1, 0, 1), RaceResult(false, 9, 3, 9)))
        assertTrue(GhostRace.compare(fast, fast.copy(ticks = 101, bumps = 0)) > 0)
        assertTrue(GhostRace.compare(fast, fast.copy(bumps = 1)) < 0)
    }

    @Test
    fun raceBookKeepsOnlyBetterWinsAndJudgesOutcomes() {
        // slow inserts 40 zero bytes after the first 100 winning inputs, giving a run that still
        // wins but later.
        val slow = win.copyOf(100) + ByteArray(40) + win.copyOfRange(100, win.size)
        // Five zero bytes do not win, so nothing is stored.
        assertEquals(emptyList<RaceEntry>() to false, RaceBook.keep(emptyList(), RaceRun(course, "Me", ByteArray(5))))
        var (list, stored) = RaceBook.keep(emptyList(), RaceRun(course, "Me", slow), 1)
        assertTrue(stored)
        val other = Campaign.courses[1]
        list = RaceBook.keep(list, RaceRun(other, "Me", Pilot.drive(other)), 2).first
        // Keeping the same slow run again is not better. It still moves the entry to the front
        // with time 3 and leaves its code unchanged.
        val (again, better) = RaceBook.keep(list, RaceRun(course, "Me", slow), 3)
        assertFalse(better)
        assertEquals(3L, again[0].at)
        assertEquals(list[1].mine, again[0].mine)
        // The faster full win replaces the slow one.
        assertTrue(RaceBook.keep(again, RaceRun(course, "Me", win), 4).second)
        val key = GhostRace.key(course)
        // With no friend's run yet, the outcome is WAITING.
        assertEquals(RaceBook.Outcome.WAITING, RaceBook.outcome(RaceBook.find(list, key)!!))
        // receive separates unreadable text, the player's own code, and a friend's run merged into
        // a new list. The friend's full win beats the stored slow run, so the outcome is LOST.
        assertEquals(RaceBook.Received.Unreadable, RaceBook.receive(list, "SR1-nothing-0000"))
        assertEquals(RaceBook.Received.Own, RaceBook.receive(list, RaceBook.find(list, key)!!.mine))
        val faster = RaceBook.receive(list, GhostRace.encode(RaceRun(course, "Friend", win))) as RaceBook.Received.Run
        assertEquals(RaceBook.Outcome.LOST, RaceBook.outcome(RaceBook.find(faster.list, key)!!))
        // Equal runs TIE, a full win against the slow run is WON, and an empty own code is NO_RUN.
        val same = RaceEntry(key, GhostRace.encode(RaceRun(course, "Me", win)), GhostRace.encode(RaceRun(course, "Friend", win)))
        assertEquals(RaceBook.Outcome.TIE, RaceBook.outcome(same))
        assertEquals(RaceBook.Outcome.WON, RaceBook.outcome(same.copy(theirs = RaceBook.find(list, key)!!.mine)))
        assertEquals(RaceBook.Outcome.NO_RUN, RaceBook.outcome(same.copy(mine = "")))
        // Removing by key leaves only the other course's entry.
        assertEquals(listOf(GhostRace.key(other)), RaceBook.remove(list, key).map { it.key })
    }

    @Test
    fun officialVerifyRefusesOtherCoursesRevisionsAndUnfinishedRuns() {
        // verify accepts revision 1 with the matching digest and the winning run. It throws
        // IllegalArgumentException for revision 2, another course's digest, a cut run or the
        // invalid byte 0x60. A run with an extra byte after the finish throws
        // IllegalStateException instead.
        val digest = Official.digest(course)
        assertEquals(win.size, Official.verify(course, 1, digest, win).inputs.size)
        assertThrows(IllegalArgumentException::class.java) { Official.verify(course, 2, digest, win) }
        assertThrows(IllegalArgumentException::class.java) { Official.verify(course, 1, Official.digest(Campaign.courses[1]), win) }
        assertThrows(IllegalArgumentException::class.java) { Official.verify(course, 1, digest, win.copyOf(50)) }
        assertThrows(IllegalArgumentException::class.java) { Official.verify(course, 1, digest, byteArrayOf(0x60)) }
        assertThrows(IllegalStateException::class.java) { Official.verify(course, 1, digest, win + byteArrayOf(0)) }
    }

    @Test
    fun garageBuysOnlyConfirmedAndAffordableFinishes() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rules-garage", Context.MODE_PRIVATE)
        val garage = Garage(prefs)
        // The balance for 300 is 100 plus a fifth of 300, which is 160.
        assertEquals(100 + 300 / 5, garage.balance(300))
        // TIDE needs confirmation, and WASP is refused even when confirmed. Once TIDE is bought,
        // balance(0) reads 20.
        assertFalse(garage.equip(Finish.TIDE, 0))
        assertFalse(garage.equip(Finish.WASP, 0, confirmed = true))
        assertTrue(garage.equip(Finish.TIDE, 0, confirmed = true))
        assertEquals(20, garage.balance(0))
        // Equipping CLASSIC, or the already owned TIDE, needs no confirmation and leaves the
        // balance at 20.
        assertTrue(garage.equip(Finish.CLASSIC, 0))
        assertTrue(garage.equip(Finish.TIDE, 0))
        assertEquals(20, garage.balance(0))
        // With REACTOR stored in the HUB slot and TIDE in the TRAIL slot, style() comes out as the
        // default style with TIDE alone.
        prefs.edit().putString("slot.HUB", Finish.REACTOR.name).putString("slot.TRAIL", Finish.TIDE.name).apply()
        assertEquals(RotorStyle().with(Finish.TIDE), garage.style())
    }

    @Test
    fun flightsRotateWeeklyAndMedalsScore() {
        // monday maps every instant of one week to the same value; this is checked six days later.
        val monday = FlightProgress.monday(1_800_000_000_000)
        assertEquals(monday, FlightProgress.monday(monday + 6L * 24 * 3600 * 1000))
        val week = 7L * 24 * 3600 * 1000
        // A week's flight is three courses twelve apart, one per chapter. Its first index moves up
        // by one each week and repeats after 12 weeks.
        val now = FlightProgress.courseIndices(monday)
        assertEquals(listOf(now[0], now[0] + 12, now[0] + 24), now)
        assertEquals((now[0] + 1) % 12, FlightProgress.courseIndices(monday + week)[0])
        assertEquals(now, FlightProgress.courseIndices(monday + 12 * week))
        // Medal values: 0 gives 3, 1 gives 2, and 2 and 7 give 1. improve(2, 1) stays 2. xp gives
        // 3×100 + 2×25 = 350 for these lists. Level 1 holds up to 299, and 300 and 599 are level
        // 2.
        assertEquals(listOf(3, 2, 1, 1), listOf(0, 1, 2, 7).map(FlightProgress::medal))
        assertEquals(2, FlightProgress.improve(2, 1))
        assertEquals(3 * 100 + 2 * 25, FlightProgress.xp(listOf(3, 0), listOf(2)))
        assertEquals(listOf(1, 2, 2), listOf(299, 300, 599).map(FlightProgress::level))
    }

    @Test
    fun stickKeepsItsDirectionAndStrengthNearBoundaries() {
        // Pushes of 0.5 and 0.75 both give strength 1, and 0.9 gives 2 with the flag carried
        // through. With the stick last at direction 0, an angle of 1.2 half steps still reads as
        // 0, straight down reads as 8, and 0.05 gives 0.
        val stick = RaceInput.Stick()
        assertEquals(RaceInput.of(0, 1, false), stick.quantize(0.5f, 0f, false))
        assertEquals(RaceInput.of(0, 1, false), stick.quantize(0.75f, 0f, false))
        assertEquals(RaceInput.of(0, 2, true), stick.quantize(0.9f, 0f, true))
        val halfStep = (Math.PI / 32).toFloat() * 1.2f
        assertEquals(RaceInput.of(0, 2, false), stick.quantize(0.9f * kotlin.math.cos(halfStep), 0.9f * kotlin.math.sin(halfStep), false))
        assertEquals(RaceInput.of(8, 2, false), stick.quantize(0f, 0.9f, false))
        assertEquals(0, stick.quantize(0.05f, 0f, false))
        // 0x60 and 5 are not valid input bytes, while direction 31 at strength 2 with the flag set
        // is.
        assertFalse(RaceInput.valid(0x60))
        assertFalse(RaceInput.valid(5))
        assertTrue(RaceInput.valid(RaceInput.of(31, 2, true)))
    }

    @Test
    fun pendingRacesMatchOnlyTheirAccountAndReservation() {
        // ready holds only for a reservation naming exactly this account ("ab" does not match "a")
        // that is not already in the given set. canSubmit needs the two ids to match and the third
        // argument to be false.
        assertTrue(PendingRace.ready("a", "race:a:x", emptySet()))
        assertFalse(PendingRace.ready("a", "race:ab:x", emptySet()))
        assertFalse(PendingRace.ready("a", "race:a:x", setOf("race:a:x")))
        assertTrue(PendingRace.canSubmit("n", "n", false))
        assertFalse(PendingRace.canSubmit("n", "m", false))
        assertFalse(PendingRace.canSubmit("n", "n", true))
    }
}
