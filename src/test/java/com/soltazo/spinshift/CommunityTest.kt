/*
 * Exercises the community features against a local CommunityServer. Its URL is written into the
 * "spinshift_native_online" preferences before each test, so both the screens and a directly built
 * Online client reach it. The UI tests publish drafts from the Workshop, then browse, search,
 * race, vote, report, copy and remove through the Community pages, polling with until because
 * those pages fill in asynchronously. The remaining tests call Online directly to check paging,
 * moderation, leaderboard limits and vote counting. Assertions read server.docs, keyed by store
 * paths such as "levels/…", "ratings/…" and "leaderboards/…".
 */
package com.soltazo.spinshift

import android.widget.EditText
import com.soltazo.spinshift.Screens.find
import com.soltazo.spinshift.Screens.maze
import com.soltazo.spinshift.Screens.tap
import com.soltazo.spinshift.Screens.texts
import com.soltazo.spinshift.Screens.until
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.CommunityServer
import java.time.LocalDate
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    /**
     * JUnit builds a new CommunityTest for every test method, so each test gets its own server and
     * store.
     */
    private val server = CommunityServer()

    @Before fun pointAtStandIn() {
        // commit writes synchronously, so the server URL is saved before any activity or Online in
        // the test reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("spinshift_native_online", 0).edit().putString("server", server.url).commit()
    }

    /**
     * Stops the server after every test.
     */
    @After fun stop() = server.stop()

    /**
     * Saves the draft, publishes it from its Workshop row, waits for the workshop screen to return
     * and goes back. It then returns the published ID the saved draft now records; the !! relies
     * on the draft being stored under course.id.
     */
    private fun publish(a: MainActivity, course: Course): String {
        a.drafts.save(course)
        tap(a, "Workshop")
        tap(a, course.title)
        tap(a, "Publish")
        until { a.screen == "workshop" }
        tap(a, "Back")
        return a.drafts.get(course.id)!!.publishedId
    }

    /**
     * Opens Community and waits until every expected text shows. With no expectations, containsAll
     * is true at once, so it returns on the first check.
     */
    private fun openCommunity(a: MainActivity, vararg expect: String) {
        tap(a, "Community")
        until { texts(a).containsAll(expect.toList()) }
    }

    /**
     * Taps a button, then polls until the server's reply text appears.
     */
    private fun ask(a: MainActivity, button: String, expect: String) {
        tap(a, button)
        until { texts(a).contains(expect) }
    }

    @Test
    fun publishedCoursesShowInBrowseAndAreFoundById() {
        val a = Screens.launch()
        val id = publish(a, maze)
        publish(a, maze.copy(id = "second", title = "Second"))
        openCommunity(a, "Six by five", "Second")
        find<EditText>(a).single().setText("short")
        // A five-letter ID is reported as invalid, while twenty letters that match no course is
        // reported as not found.
        ask(a, "Find course", "Invalid course ID")
        find<EditText>(a).single().setText("A".repeat(20))
        ask(a, "Find course", "Course not found")
        find<EditText>(a).single().setText(id)
        tap(a, "Find course")
        until { a.screen == "course" }
        // A newly published course opens with zero up votes and zero down votes.
        assertTrue(texts(a).contains("Course ID $id · 0 up · 0 down"))
    }

    @Test
    fun aWonRaceTimeLandsOnTheLeaderboard() {
        val a = Screens.launch()
        publish(a, maze)
        openCommunity(a, "Six by five")
        tap(a, "Six by five")
        tap(a, "Race")
        Screens.win(a)
        // Winning a community course posts the time. The ranked row starting "1. Rotor " shows
        // once the course page is opened again.
        until { texts(a).contains("Time posted to the leaderboard.") }
        tap(a, "Home")
        openCommunity(a, "Six by five")
        tap(a, "Six by five")
        until { texts(a).any { it.startsWith("1. Rotor ") } }
        // The single win writes exactly one leaderboard document.
        assertEquals(1, server.docs.keys.count { it.startsWith("leaderboards/") })
    }

    @Test
    fun votesAndReportsLandInTheStoreAndACopyBecomesADraft() {
        val a = Screens.launch()
        val id = publish(a, maze)
        openCommunity(a, "Six by five")
        tap(a, "Six by five")
        ask(a, "Vote up", "Thanks for voting.")
        // The store keeps fields as typed JSON objects, so the up count is read back as the
        // integerValue string "1".
        assertEquals("1", server.docs["ratings/$id"]!!.getJSONObject("up").getString("integerValue"))
        tap(a, "Report")
        ask(a, "Report: Spam", "Reported. Thank you.")
        // Each report becomes a document under levels/<id>/reports/. After one report, single()
        // requires exactly one such document.
        assertEquals("spam", server.docs.entries.single { it.key.startsWith("levels/$id/reports/") }.value.getJSONObject("reason").getString("stringValue"))
        tap(a, "Copy to my drafts")
        assertEquals("editor", a.screen)
        // Copying opens the editor on a new unpublished draft whose title has " (copy)" appended.
        assertTrue(a.drafts.all().any { it.course.title == "Six by five (copy)" && !it.published })
    }

    @Test
    fun myCourseIsRemovedAndItsDraftForgetsThePublication() {
        val a = Screens.launch()
        publish(a, maze)
        openCommunity(a)
        ask(a, "My courses", "Six by five")
        // After removal, the list shows its empty note, the store holds no levels documents, and
        // the local draft is no longer marked published.
        ask(a, "Remove", "Publish a maze from the workshop.")
        assertFalse(server.docs.keys.any { it.startsWith("levels/") })
        assertFalse(a.drafts.get(maze.id)!!.published)
    }

    @Test
    fun courseOfTheDayIsRaced() {
        val a = Screens.launch()
        openCommunity(a)
        ask(a, "Course of the day", "No course of the day yet.")
        // The daily entry is keyed by today's UTC date and names campaign course spin-002. The tap
        // before it was written found no course of the day.
        server.put("daily/" + LocalDate.now(ZoneOffset.UTC), JSONObject().put("kind", JSONObject().put("stringValue", "campaign")).put("levelId", JSONObject().put("stringValue", "spin-002")))
        tap(a, "Course of the day")
        until { a.screen == "race" }
        // The race engine runs the exact campaign course named by the daily entry.
        assertEquals("spin-002", find<RaceView>(a).single().engine.course.id)
    }

    @Test
    fun anUnreachableServerShowsTheErrorNote() {
        // Stopping the server before launch makes Community's requests fail, which the page
        // reports with its unavailable note.
        server.stop()
        val a = Screens.launch()
        openCommunity(a, "Community unavailable. Check your connection.")
    }

    @Test
    fun browsePagesNewestFirstAndLeavesHiddenCoursesOut() {
        // Online is used without any screen, against the server URL set in the preferences.
        val online = Online(RuntimeEnvironment.getApplication())
        val ids = (1..3).map { online.publish(maze.copy(title = "Maze $it")) }
        val first = online.browsePage(size = 2)
        // Three courses published in order page back newest first, two per page. The second page's
        // null next marks the end.
        assertEquals(listOf("Maze 3", "Maze 2"), first.courses.map { it.course.title })
        val second = online.browsePage(first.next, 2)
        assertEquals(listOf("Maze 1"), second.courses.map { it.course.title })
        assertNull(second.next)
        // Marking the newest course hidden in moderation drops it from browse. Looking it up
        // throws IllegalStateException with the review message.
        server.put("moderation/${ids[2]}", JSONObject().put("state", JSONObject().put("stringValue", "hidden")))
        assertEquals(listOf("Maze 2", "Maze 1"), online.browse().map { it.course.title })
        assertEquals("Course is under review", assertThrows(IllegalStateException::class.java) { online.lookup(ids[2]) }.message)
    }

    @Test
    fun leaderboardKeepsEachPlayersBestWithinLimits() {
        val online = Online(RuntimeEnvironment.getApplication())
        // Each of these submissions throws IllegalArgumentException: zero ticks, 216001 ticks, and
        // 100 bumps on 100 ticks.
        assertThrows(IllegalArgumentException::class.java) { online.submit("x", 0, 0) }
        assertThrows(IllegalArgumentException::class.java) { online.submit("x", 216001, 0) }
        assertThrows(IllegalArgumentException::class.java) { online.submit("x", 100, 100) }
        online.submit("x", 300, 2)
        online.submit("x", 400, 0)
        // Only one entry per player is kept. A slower 400 does not replace 300, but at equal ticks
        // fewer bumps (1 against 2) does.
        assertEquals(listOf(300 to 2), online.scores("x").map { it.ticks to it.bumps })
        online.submit("x", 300, 1)
        assertEquals(listOf(300 to 1), online.scores("x").map { it.ticks to it.bumps })
    }

    @Test
    fun votesCountOncePerPlayerAndCanChangeSides() {
        val online = Online(RuntimeEnvironment.getApplication())
        val id = online.publish(maze)
        // A vote of 2 throws. Two up votes from the same player count once, and a later down vote
        // moves that single count from up to down.
        assertThrows(IllegalArgumentException::class.java) { online.vote(id, 2) }
        online.vote(id, 1)
        online.vote(id, 1)
        assertEquals(1 to 0, online.lookup(id).let { it.up to it.down })
        online.vote(id, -1)
        assertEquals(0 to 1, online.lookup(id).let { it.up to it.down })
    }
}
