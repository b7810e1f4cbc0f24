/*
 * Renders a looping decorative scene: a small course is painted once into an offscreen bitmap at
 * construction, and each onDraw scales that bitmap to fit the view, adds a shadow, a pulsing ring
 * at cell (6,3) and a rotor with sparks moving along the path from pathPoint. The seconds elapsed
 * since construction drive all motion, and with reduced motion a fixed time gives one still frame.
 */
package com.soltazo.spinshift

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/**
 * Decorative animated hero scene: a small course drawn once into a bitmap, with a pulsing goal and
 * the player's rotor circling the course perimeter trailed by sparks.
 */
class HeroDiorama(context: Context, private val theme: Theme = Themes.all[0]) : View(context) {

    private val finish: RotorStyle = Garage(context).style()
    private val course = Course("hero", "Hero", 7, 4,
        "0000000" + "0111110" + "0111110" + "0002000", 0, 0, 6, 3)
    private val map: Bitmap = Bitmap.createBitmap(course.worldWidth, course.worldHeight,
        Bitmap.Config.ARGB_8888)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val epoch = SystemClock.uptimeMillis()
    private val reduce = context.reduceMotion()
    private val dst = RectF()

    init {
        // The terrain is drawn into the bitmap only here, so each frame only scales and copies it.
        LabyrinthArt.terrain(Canvas(map), course, theme)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /** Point at fraction [u] along the perimeter of the cell rectangle (0,0)-(6,3), starting top-left. */
    private fun pathPoint(u: Float): PointF {
        val x0 = Course.center(0); val x1 = Course.center(6)
        val y0 = Course.center(0); val y1 = Course.center(3)
        val lw = x1 - x0; val lh = y1 - y0
        val per = 2 * (lw + lh)
        // Each edge is walked in turn, subtracting its length; for u = 0.5, d equals lw + lh,
        // which passes the top and right edges and returns (x1, y1), the bottom-right corner.
        var d = (u % 1f + 1f) % 1f * per
        if (d < lw) return PointF(x0 + d, y0)
        d -= lw
        if (d < lh) return PointF(x1, y0 + d)
        d -= lh
        if (d < lw) return PointF(x1 - d, y1)
        d -= lw
        return PointF(x0, y1 - d)
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(c: Canvas) {
        // With reduced motion, time is pinned at 1.2 seconds and no further frame is requested, so
        // the scene stays still.
        val t = if (reduce) 1.2f else (SystemClock.uptimeMillis() - epoch) / 1000f
        // Fit the map centred inside a small margin; the map bobs gently while its shadow stays put.
        val pad = context.dp(6)
        // The smaller of the two scale factors keeps the whole map inside the padded view without
        // distortion.
        val fit = minOf(
            (width - 2f * pad) / map.width,
            (height - 2f * pad) / map.height
        )
        val w = map.width * fit
        val h = map.height * fit
        val bob = sin(t * 1.3f) * context.dp(3)
        val y = ((height - h) / 2f) + bob
        val x = (width - w) / 2f
        // The shadow's top and bottom subtract bob while y adds it, so the shadow stays fixed and
        // only the map moves.
        paint.color = 0x55041716; c.drawRoundRect(x + 4f, y + 14f - bob, x + w + 4f, y + h + 18f - bob, 22f, 22f, paint)
        paint.color = Color.WHITE
        dst.set(x, y, x + w, y + h)
        c.drawBitmap(map, null, dst, paint)

        // From here on, drawing uses unscaled map coordinates, the same units as Course.center and
        // pathPoint.
        c.save(); c.translate(x, y); c.scale(fit, fit)
        val gx = Course.center(6); val gy = Course.center(3)
        // Pulse goes from 0 to 1 about every 1.1 seconds, so the ring grows from radius 30 to 60
        // while its stroke and alpha fade to zero.
        val pulse = (t * 0.9f) % 1f
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 5f * (1f - pulse)
        paint.color = Ink.alpha(Ink.amber, 1f - pulse)
        c.drawCircle(gx, gy, 30f + pulse * 30f, paint)
        paint.style = Paint.Style.FILL

        // Jittering, fading sparks trailing behind the rotor in the trail's two colours.
        val arc = t * 0.085f
        for (i in 1..7) {
            // The rotor's position advances 0.085 of a lap per second, and each spark sits 0.006
            // of a lap further back than the one before.
            val p = pathPoint(arc - i * 0.006f)
            // Alpha drops from 0.4375 for the first spark to 0.0625 for the seventh, and even and
            // odd sparks alternate between the two trail colours.
            paint.color = Ink.alpha(if (i % 2 == 0) finish.trail.color else finish.trail.accent, (1f - i / 8f) * 0.5f)
            c.drawCircle(
                p.x + sin(t * 9f + i) * 6f,
                p.y + cos(t * 7f + i) * 6f,
                (1f - i / 9f) * 5f,
                paint)
        }
        val rotor = pathPoint(arc)
        LabyrinthArt.rotor(c, rotor.x, rotor.y, t * 2.6f, 37f, style = finish)
        c.restore()

        // Requesting a redraw on every frame keeps the animation running for as long as the view
        // draws.
        if (!reduce) postInvalidateOnAnimation()
    }
}
