/*
 * Drives MainActivity through the Screens helpers to check when the age question appears and what
 * answer it stores under "age" in the "spinshift-ads" preferences. The first test wins the first
 * map course four times and looks for the question after each Home tap. The second test opens the
 * question from Settings through Privacy options.
 */
package com.soltazo.spinshift

import android.content.Context
import android.view.View
import com.soltazo.spinshift.Screens.find
import com.soltazo.spinshift.Screens.tap
import com.soltazo.spinshift.Screens.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * True while the open dialog shows a "FLIGHT LOG" heading, which these tests treat as the age
     * question being on screen.
     */
    private fun asked() = Screens.dialog().any { it is android.widget.TextView && it.text == "FLIGHT LOG" }

    @Test
    fun ageQuestionComesAfterThreeRacesAndResultsOpenWithoutAds() {
        val a = Screens.launch()
        for (race in 1..4) {
            find<LevelNode>(a)[0].performClick()
            Screens.win(a)
            assertEquals("result", a.screen)
            assertEquals(View.GONE, find<Candy>(a).single { it.text == "Retry with a shield (ad)" }.visibility)
            tap(a, "Home")
            // The question shows only after the third race's Home tap. Once it is answered, the
            // fourth Home tap shows no question.
            assertEquals(race == 3, asked())
            if (race == 3) tap(a, "18 or older")
        }
        assertEquals("adult", a.getSharedPreferences("spinshift-ads", Context.MODE_PRIVATE).getString("age", null))
    }

    @Test
    fun privacyOptionsReopenTheAgeQuestion() {
        val a = Screens.launch()
        tap(a, "Settings")
        assertFalse(asked())
        tap(a, "Privacy options")
        assertTrue(asked())
        tap(a, "Under 13")
        assertEquals("no-ads", a.getSharedPreferences("spinshift-ads", Context.MODE_PRIVATE).getString("age", null))
        assertTrue(texts(a).contains("Privacy options"))
    }
}
