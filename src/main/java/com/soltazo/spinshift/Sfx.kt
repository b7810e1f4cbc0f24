/*
 * Wraps one shared SoundPool: init loads the sixteen effects once in the order of the index
 * constants, play throttles, varies and plays one by index, and release frees the pool so init can
 * load again. Play does nothing before init, after release, or while enabled returns false.
 */
package com.soltazo.spinshift

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock
import kotlin.random.Random

// ─── Sound effects ────────────────────────────────────────────────────────────
// Every effect is a file in res/raw, loaded once into a SoundPool.

object Sfx {
    private val ids = IntArray(16)
    /**
     * Uptime in ms of each index's last accepted play, used for the 45 ms throttle.
     */
    private val lastPlayed = LongArray(16)

    // Checked before every play.
    var enabled: () -> Boolean = { true }
    private var pool: SoundPool? = null

    fun init(context: Context) {
        // Repeated calls are ignored while a pool exists.
        if (pool != null) return
        val p = SoundPool.Builder().setMaxStreams(8)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build()
        val res = intArrayOf(
            R.raw.tap, R.raw.bump_a, R.raw.hazard, R.raw.spring, R.raw.heal, R.raw.whoosh,
            R.raw.go, R.raw.win, R.raw.lose, R.raw.star1, R.raw.star2, R.raw.star3,
            R.raw.record, R.raw.spinup, R.raw.boost, R.raw.bump_b,
        )
        for (i in res.indices) ids[i] = p.load(context.applicationContext, res[i], 1)
        pool = p
    }

    fun play(id: Int, volume: Float = 1f, pitch: Float = 1f, vary: Float = 0.08f) {
        val p = pool ?: return
        if (!enabled()) return
        val now = SystemClock.uptimeMillis()
        // The same effect plays at most once every 45 ms.
        if (now - lastPlayed[id] < 45) return
        lastPlayed[id] = now
        // The throttle is keyed on the requested id, so both bump variants share one 45 ms window.
        val sound = if (id == BUMP && Random.nextBoolean()) BUMP_B else id
        // With pitch 1 and vary 0.08 the rate lands between 0.92 and 1.08; any result is clamped
        // to 0.5..2.
        val rate = (pitch * (1f + (Random.nextFloat() * 2f - 1f) * vary)).coerceIn(0.5f, 2f)
        p.play(ids[sound], volume.coerceIn(0f, 1f), volume.coerceIn(0f, 1f), 1, 0, rate)
    }

    // Indices 0-15 into the res array in init; keep both in the same order.
    const val TAP = 0
    const val BUMP = 1
    const val HAZARD = 2
    const val SPRING = 3
    const val HEAL = 4
    const val WHOOSH = 5
    const val GO = 6
    const val WIN = 7
    const val LOSE = 8
    const val STAR1 = 9
    const val STAR2 = 10
    const val STAR3 = 11
    const val RECORD = 12
    const val SPINUP = 13
    const val BOOST = 14
    private const val BUMP_B = 15  // alternate bump sound, picked at random for BUMP

    fun release() { pool?.release(); pool = null }
}
