/*
 * Paints a full-view animated background on every frame: a vertical gradient, a radial glow whose
 * strength swings over time, a drifting grid of faintly lit tiles, three rotating bars and 22
 * rising dots. Time t is the number of seconds since the view was created, and it stays at 0 when
 * reduceMotion is set. The view only requests another frame after drawing when motion is allowed.
 * All passes share one Paint, so each pass sets the shader, style or color it needs.
 */
package com.soltazo.spinshift

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import kotlin.math.sin

/** Animated backdrop: a vertical gradient, a breathing glow, drifting tiles and rising motes. */
class Backdrop(context: Context, var accent: Int = 0xFF2FA391.toInt()) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val epoch = SystemClock.uptimeMillis()
    /**
     * Read once at construction, so a later change to the motion setting does not affect this
     * view.
     */
    private val reduce = context.reduceMotion()
    private val d = resources.displayMetrics.density
    /**
     * The gradient is cached together with the height it was built for; -1 forces a build on the
     * first draw and again after any resize in height.
     */
    private var base: Shader? = null
    private var shaderH = -1

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // A view that has not been laid out yet has zero width and draws nothing.
        if (w <= 0) return
        val t = if (reduce) 0f else (SystemClock.uptimeMillis() - epoch) / 1000f

        if (shaderH != height) {
            shaderH = height
            base = LinearGradient(
                0f, 0f, 0f, h, 0xFF13605A.toInt(), 0xFF072A2B.toInt(), Shader.TileMode.CLAMP
            )
        }
        paint.shader = base
        c.drawRect(0f, 0f, w, h, paint)

        // Breathing glow in the upper part of the screen.
        val breathe = 0.30f + 0.08f * sin(t * 0.8f)
        // Rebuilt every frame because its alpha changes; breathe ranges from 0.22 to 0.38.
        paint.shader = RadialGradient(
            w * 0.5f, h * 0.26f, w * 0.85f,
            Ink.alpha(accent, breathe), Ink.alpha(accent, 0f), Shader.TileMode.CLAMP
        )
        c.drawRect(0f, 0f, w, h, paint)
        // Cleared so that the color fills below are not replaced by the glow gradient.
        paint.shader = null

        // A grid of tiles drifting down; a hashed subset of them is drawn faintly lit.
        drawTiles(c, w, h, t)
        drawMotes(c, w, h, t)

        if (!reduce) postInvalidateOnAnimation()
    }

    private fun drawTiles(c: Canvas, w: Float, h: Float, t: Float) {
        val s = 58 * d
        // The drift wraps every tile size; the number of completed wraps reseeds which tiles are lit.
        val drift = (t * 7f * d) % s
        val slit = 4f * d
        paint.style = Paint.Style.FILL
        // Starting one tile above the top keeps the screen covered while rows slide down by up to
        // one tile.
        var row = -1; var y = -s + drift
        while (y < h + s) {
            // Columns drift at half the vertical speed, which gives a diagonal motion, and wrap by
            // a whole tile of their own.
            var col = -1; var x = -s + (t * 3.5f * d) % s
            while (x < w + s) {
                // Offsetting row and column by 1000 keeps the seed positive even for the row and
                // column at -1.
                val idx = (row + 1000) * 131 + col + 1000
                // In the example above, the wrap count is 1, so every seed shifts by 977. A tile
                // is lit when k > 0.58; for k=0.9 its alpha is 0.032*0.03... that is,
                // (0.9-0.58)*0.03+0.028 ≈ 0.0376.
                val k = hash(idx + (t * 7f * d / s).toInt() * 977)
                if (k > 0.58f) {
                    paint.color = Ink.alpha(Color.WHITE, (k - 0.58f) * 0.03f + 0.028f)
                    c.drawRoundRect(
                        x + slit, y + slit, x + s - slit, y + s - slit, 10 * d, 10 * d, paint
                    )
                }
                x += s; col++
            }
            y += s; row++
        }
    }

    private fun drawMotes(c: Canvas, w: Float, h: Float, t: Float) {
        // A few slowly spinning bars, and rising motes that twinkle.
        for (i in 0 until 3) {
            val px = w * listOf(0.12f, 0.9f, 0.78f)[i]
            val py = h * listOf(0.18f, 0.42f, 0.9f)[i]
            val len = (70 + i * 30f) * d
            c.save()
            c.translate(px, py)
            // The rates are 14, 23 and 32 degrees per second with starting angles of 0, 50 and
            // 100. Bar 1 spins the opposite way.
            c.rotate((14f + i * 9) * t * (if (i == 1) -1 else 1) + i * 50f)
            paint.color = Ink.alpha(Color.WHITE, 0.045f)
            c.drawRoundRect(-11f * d, -len, 11f * d, len, 11f * d, 11f * d, paint)
            c.drawCircle(0f, 0f, 18f * d, paint)
            c.restore()
        }
        for (i in 0 until 22) {
            val x = w * hash(i * 7)
            val rise = t * ((10 + hash(i * 13) * 18) * d)
            // The position wraps over 1.2h, so y runs from h down to -0.2h and each dot spends
            // part of its cycle above the top edge before reappearing at the bottom.
            val y = h - ((rise + hash(i * 29) * h * 1.2f) % (h * 1.2f))
            // Alpha varies between 0.12 and 0.37, and each dot has its own speed and phase.
            val tw = 0.12f + 0.25f * (0.5f + 0.5f * sin(t * (1.5f + hash(i) * 2f) + i))
            // Dots 0, 3, 6 and so on are gold; all the others are white.
            paint.color = Ink.alpha(if (i % 3 == 0) 0xFFFFC531.toInt() else Color.WHITE, tw)
            c.drawCircle(x, y, (1.2f + hash(i * 3) * 1.6f) * d, paint)
        }
    }
}
