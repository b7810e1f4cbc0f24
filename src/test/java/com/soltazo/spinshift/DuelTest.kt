/*
 * Checks friends and friend duels, using a second MainActivity in the same process that switches
 * player to act as the friend. The drawer's account page sets the age band and adds a friend by
 * tag. A child band gets the age note but can still practise. Two adults exchange a duel on the
 * third campaign course, both win via Screens.win, and each then sees a draw and the accepted
 * invitation.
 */
package com.soltazo.spinshift

import co.soltazo.id.AgeBand
import co.soltazo.id.compose.DrawerPage
import com.soltazo.spinshift.Screens.find
import com.soltazo.spinshift.Screens.tap
import com.soltazo.spinshift.Screens.texts
import com.soltazo.spinshift.Screens.until
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DuelTest {
    @Test
    fun drawerSetsAgeAndAddsAFriendByTag() {
        val a = Screens.launch()
        // switchPlayer makes b a different player from a, so b's tag can be added as a's friend.
        val b = Screens.launch().also { it.kit.id.switchPlayer() }
        a.drawer!!.invoke(DrawerPage.ACCOUNT)
        tap(a, "Adult (18+)")
        assertEquals(AgeBand.ADULT, a.kit.id.getAgeBand())
        tap(a, "Friends")
        Screens.dialog().filterIsInstance<EditText>().single().setText(b.kit.id.player.value!!.tag)
        tap(a, "Add")
        // The dialog confirms with "Saved", and a's friend list then holds exactly b's uid.
        assertTrue(Screens.dialog().any { it is android.widget.TextView && it.text == "Saved" })
        assertEquals(listOf(b.kit.id.player.value!!.uid), a.kit.id.friends().map { it.uid })
    }

    @Test
    fun childBandGetsTheAgeNoteAndNoInvitations() {
        val a = Screens.launch()
        // Sets the band directly rather than through the drawer.
        a.kit.id.setAgeBand(AgeBand.CHILD)
        tap(a, "Friend duels")
        tap(a, "New duel")
        // A child's New duel shows the age note instead of invitations, and Practice still starts
        // a race.
        until { texts(a).contains("Friend duels are available from age 13.") }
        assertTrue(texts(a).contains("Practice"))
        tap(a, "Practice")
        assertEquals("race", a.screen)
    }

    @Test
    fun twoPlayersDuelOnTheThirdCourseAndSeeTheSameOutcome() {
        val a = Screens.launch().also { it.kit.id.setAgeBand(AgeBand.ADULT) }
        val b = Screens.launch().also { it.kit.id.switchPlayer(); it.kit.id.setAgeBand(AgeBand.ADULT) }
        // After b adds a's tag, a's challenge list offers b's tag, as the wait below expects.
        assertEquals(b.kit.id.addFriend(a.kit.id.player.value!!.tag).name, "ADDED")
        find<LevelNode>(a)[2].performClick()
        Screens.win(a)
        tap(a, "Challenge a friend")
        val bTag = b.kit.id.player.value!!.tag
        until { texts(a).contains(bTag) }
        tap(a, bTag)
        until { texts(a).any { it.startsWith("Invite sent") } }
        // Going to Settings and back brings b's home screen up again, where the wait looks for the
        // pending duel count.
        tap(b, "Settings")
        tap(b, "Back")
        until { texts(b).contains("Friend duels (1)") }
        tap(b, "Friend duels (1)")
        until { texts(b).contains("From them · pending") }
        tap(b, "From them · pending")
        until { texts(b).contains("Accept") }
        tap(b, "Accept")
        until { texts(b).contains("Start duel") }
        tap(b, "Start duel")
        until { b.screen == "race" }
        Screens.win(b)
        // b's run finishes before a has played, so b sees either an attempt reservation or
        // Waiting.
        until { texts(b).any { it.startsWith("Attempt reserved") || it == "Waiting" } }
        tap(a, "Refresh")
        until { texts(a).contains("Start duel") }
        tap(a, "Start duel")
        until { a.screen == "race" }
        Screens.win(a)
        // Both players steer the same course with Pilot, so each side ends on Draw, and a's list
        // then marks the sent invitation accepted.
        until { texts(a).contains("Draw") }
        tap(b, "Refresh")
        until { texts(b).contains("Draw") }
        tap(a, "Back")
        tap(a, "Friend duels")
        until { texts(a).contains("Sent · accepted") }
    }
}
