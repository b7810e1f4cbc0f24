/*
 * Draws three hearts whose animations are timed from the moment update() last changed the count. A
 * transition lasts 420 ms, and the view keeps requesting frames while it runs or while only one
 * life remains.
 */
package com.soltazo.spinshift

import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View
import kotlin.math.min
import kotlin.math.sin

/**
 * Three-life meter: hearts that bounce when a life is gained, pulse on the
 * last life, and float away fading when one is lost.
 */
class HealthMeter(context: Context) : View(context) {
    private var lives = 3; private var changedAt = 0L; private var gained = false
    private var lost = -1                    // index of the just-lost heart

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        contentDescription = "Health: 3 of 3"
    }

    fun update(value: Int) {
        // Values are clamped to 0..3, and a repeated value returns early so it does not restart
        // the animation.
        val n = value.coerceIn(0, 3)
        if (n == lives) return
        // Only the heart at index n floats away: going from 3 to 1 animates index 1 alone.
        gained = n > lives; lost = if (n < lives) n else -1
        lives = n; changedAt = SystemClock.uptimeMillis()
        contentDescription = "Health: $lives of 3"
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        val r = min(height * 0.36f, 15f * d)
        val spacing = r * 2.55f
        val cy = height / 2f
        // t is progress from 0 to 1 over 420 ms; for example, 210 ms gives t = 0.5 and a bounce
        // scale of 1 + 0.35·sin(π/2) = 1.35.
        val t = ((SystemClock.uptimeMillis() - changedAt) / 420f).coerceIn(0f, 1f)
        for (i in 0 until 3) {
            val cx = r * 1.3f + i * spacing
            val filled = i < lives
            var scale = 1f; var flash = 0f
            if (gained && filled && t < 1f) {                    // gain: bounce + flash
                scale = 1f + 0.35f * sin(Math.PI.toFloat() * t); flash = 1f - t
            }
            if (lives == 1 && filled) scale *= 1f + 0.08f * sin(SystemClock.uptimeMillis() / 90f)  // danger!
            c.save(); c.translate(cx, cy); c.scale(scale, scale)
            Badges.heart(c, 0f, 0f, r, filled, flash)
            c.restore()
            if (i == lost && t < 1f) {                           // the lost heart floats up and fades
                c.save(); c.translate(cx, cy - 26f * t * d)
                c.rotate(35f * t); c.scale(1f + 0.5f * t, 1f + 0.5f * t)
                // The layer's alpha fades with (1 - t) × 255, so at t = 0.5 it is 127.
                val layer = c.saveLayerAlpha(null, ((1f - t) * 255).toInt())
                Badges.heart(c, 0f, 0f, r, true, 0.6f)
                c.restoreToCount(layer)
                c.restore()
            }
        }
        // Invalidation stops once the transition ends, unless the single-life pulse still needs
        // frames.
        if (t < 1f || lives == 1) postInvalidateOnAnimation()
    }
}
