/*
 * The garage showcase: the rotor in [style] turning on a dark disc, with its trail sparks circling
 * behind it. A showcase for one part shows the trail only for trails. It turns every frame unless
 * motion is reduced.
 */
package com.soltazo.spinshift

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

@SuppressLint("ViewConstructor")
class Turntable(context: Context, private val part: Part? = null) : View(context) {
    var style = RotorStyle()
        set(value) { field = value; invalidate() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val still = context.reduceMotion()

    override fun onDraw(c: Canvas) {
        val t = if (still) 1.2f else SystemClock.uptimeMillis() % 60_000 / 1000f
        val cx = width / 2f; val cy = height / 2f; val r = min(cx, cy) * .9f
        paint.color = 0xFF112826.toInt()
        c.drawOval(cx - r * 1.3f, cy - r * .45f + r * .55f, cx + r * 1.3f, cy + r * .45f + r * .55f, paint)
        if (part == null || part == Part.TRAIL) for (i in 1..7) {
            val a = t * 1.6f - i * .35f
            paint.color = Ink.alpha(if (i % 2 == 0) style.trail.color else style.trail.accent, 1f - i / 8f)
            c.drawCircle(cx + cos(a) * r * .95f, cy + sin(a) * r * .35f, r * .07f * (1f - i / 9f), paint)
        }
        LabyrinthArt.rotor(c, cx, cy, t * 1.3f, 37f, scale = r / 50f, style = style)
        if (!still) postInvalidateOnAnimation()
    }
}
