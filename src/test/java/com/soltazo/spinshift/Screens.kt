package com.soltazo.spinshift

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.math.cos
import kotlin.math.sin

/** Test helpers that drive MainActivity as a user does: find views, tap them, steer a race by touch. */
object Screens {
    /** A 6×5 draft whose one path winds from the top-left start to the bottom-right goal. */
    val maze = Course("maze6x5aaaaaaaaaaaaa", "Six by five", 6, 5, "000000" + "111110" + "000000" + "011111" + "000000", 0, 0, 5, 4)

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    inline fun <reified T : View> find(a: MainActivity): List<T> = all(a.window.decorView).filterIsInstance<T>()

    fun texts(a: MainActivity): List<String> = find<TextView>(a).map { it.text.toString() }

    /** The open dialog's views, or none. */
    fun dialog(): List<View> = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::all).orEmpty()

    /** Taps the view showing or described by [text] (a button, or a row holding that heading), in an open dialog first. */
    fun tap(a: MainActivity, text: String) {
        val view = (dialog() + all(a.window.decorView)).first { it is TextView && it.text.toString() == text || it.contentDescription?.toString() == text }
        generateSequence<View>(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
    }

    /** Waits for a coroutine page to settle: runs the looper until [done] holds. */
    fun until(done: () -> Boolean) {
        repeat(200) { if (done()) return; idle(); Thread.sleep(10) }
        check(done()) { "timed out" }
    }

    /** Puts the stick at [v]'s direction and strength by a touch drag, then runs one race step. */
    fun steer(race: RaceView, v: Int) {
        val m = when ((v shr 5) and 3) { 2 -> 1f; 1 -> .5f; else -> 0f }
        val angle = (v and 31) * 2 * Math.PI / RaceInput.DIRS
        val reach = race.context.dp(48)
        val now = SystemClock.uptimeMillis()
        race.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200f, 200f, 0))
        race.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200f + (cos(angle) * m * reach).toFloat(), 200f + (sin(angle) * m * reach).toFloat(), 0))
        race.frame()
    }

    /** Drags a stroke with the selected tool over the editor grid, from cell (x, y) to (x2, y2) of the newest draft. */
    fun paint(a: MainActivity, x: Int, y: Int, x2: Int = x, y2: Int = y) {
        val grid = all(a.window.decorView).first { it.contentDescription?.startsWith("Maze editor grid") == true }
        val c = a.drafts.all().maxBy { it.updatedAt }.course
        grid.draw(Canvas(Bitmap.createBitmap(grid.width, grid.height, Bitmap.Config.ARGB_8888)))
        val pad = a.dp(5) * 2f
        val cell = minOf((grid.width - pad) / c.width, (grid.height - pad) / c.height)
        fun touch(action: Int, i: Int, j: Int) = grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
            (grid.width - cell * c.width) / 2 + cell * (i + .5f), (grid.height - cell * c.height) / 2 + cell * (j + .5f), 0))
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_MOVE, x2, y2)
        touch(MotionEvent.ACTION_UP, x2, y2)
        idle()
    }

    /** Races the course on screen to its goal by touch, and returns once the next screen shows. */
    fun win(a: MainActivity) {
        val race = find<RaceView>(a).single()
        val pilot = Pilot(race.engine.course)
        while (a.screen == "race") steer(race, pilot.next(race.engine)).also { idle() }
    }
}
