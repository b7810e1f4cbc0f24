package com.soltazo.spinshift

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import com.soltazo.spinshift.Screens.all
import com.soltazo.spinshift.Screens.find
import com.soltazo.spinshift.Screens.idle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start command (see the README): launches the real MainActivity on Robolectric, runs the steps
 * of -Dplay (a script file, or steps separated by ';') and saves a PNG of the screen after each
 * step into -Dshots (default target/play). Steps:
 *   tap <text>          tap the button or row showing <text>, or the icon described by it ("Back")
 *   node <n>            tap course <n> on the level map
 *   type <text>         type into the first text field on screen
 *   stick <dir> <steps> hold the stick towards <dir> (0 right, 8 down, 16 left, 24 up) for <steps> race steps
 *   race                steer the rotor to the goal, cell by cell
 *   paint <x> <y> [<x2> <y2>] in the editor, drag the selected tool from cell (x, y) to (x2, y2)
 *   wait <ms>           let the app run for <ms> milliseconds
 *   player <n>          go to player n's phone (a second MainActivity in this process, as another guest)
 * In any step, {tag<n>} stands for player n's tag.
 * -Dserver=<url> sets the community server setting (see the README's stand-in).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Play {
    @Test
    fun play() {
        val script = System.getProperty("play").orEmpty()
        val steps = (if (File(script).isFile) File(script).readLines() else script.split(';')).map(String::trim).filter(String::isNotEmpty)
        val shots = File(System.getProperty("shots") ?: "target/play").apply { mkdirs() }
        System.getProperty("server")?.let { org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("spinshift_native_online", 0).edit().putString("server", it).commit() }
        val players = mutableListOf(Screens.launch())
        var a = players[0]
        shoot(a, File(shots, "00-start.png"))
        steps.forEachIndexed { i, step ->
            val word = step.substringBefore(' ')
            val rest = step.substringAfter(' ', "").replace(Regex("\\{tag(\\d)}")) { players[it.groupValues[1].toInt() - 1].kit.id.player.value!!.tag }
            when (word) {
                "tap" -> Screens.tap(a, rest)
                "node" -> find<LevelNode>(a)[rest.toInt() - 1].performClick()
                "type" -> ((Screens.dialog() + all(a.window.decorView)).first { it is EditText } as EditText).setText(rest)
                "stick" -> { val (dir, n) = rest.split(' ').map(String::toInt); repeat(n) { if (a.screen == "race") Screens.steer(find<RaceView>(a).single(), RaceInput.of(dir, 2, false)) } }
                "race" -> Screens.win(a)
                "player" -> { while (players.size < rest.toInt()) players += Screens.launch().also { it.kit.id.switchPlayer() }; a = players[rest.toInt() - 1] }
                "paint" -> rest.split(' ').map(String::toInt).let { Screens.paint(a, it[0], it[1], it.getOrElse(2) { _ -> it[0] }, it.getOrElse(3) { _ -> it[1] }) }
                "wait" -> { Thread.sleep(rest.toLong()); org.robolectric.shadows.ShadowLooper.idleMainLooper(rest.toLong(), java.util.concurrent.TimeUnit.MILLISECONDS) }
                else -> error("Unknown step: $step")
            }
            idle()
            Screens.until { true }
            shoot(a, File(shots, "%02d-%s.png".format(i + 1, word)))
            println("${i + 1}. $step -> screen ${a.screen}: " + Screens.texts(a).filter { it.isNotBlank() }.take(12).joinToString(" | "))
        }
    }

    private fun shoot(a: MainActivity, file: File) {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)
        val view = dialog?.window?.decorView ?: a.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
