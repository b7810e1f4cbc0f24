/*
 * Draws one round, clickable level token with its course number and a row of three stars below it.
 * A node marked as next also gets a ring that pulses outward, which keeps redrawing every
 * animation frame. The pulse clock runs from the view's creation time and stays at zero when
 * reduced motion is on. Pressing the node sinks its face, highlight and number downward.
 */
package com.soltazo.spinshift

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import kotlin.math.min

/** One node on the level map: a course number with its stars. */
class LevelNode(context: Context,
                private val number: Int,
                private val stars: Int,
                private val played: Boolean,
                private val next: Boolean,
                private val theme: Theme) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Type.display(context); textAlign = Paint.Align.CENTER
    }
    /**
     * Time since construction, in seconds, drives the pulse phase in onDraw.
     */
    private val epoch = SystemClock.uptimeMillis()
    private val reduce = context.reduceMotion()

    init {
        isClickable = true; isFocusable = true
        contentDescription = "Course $number, $stars of 3 stars" + (if (next) ", next" else "")
    }

    /**
     * The press offset is computed in onDraw, so the view must redraw whenever the pressed state
     * flips.
     */
    override fun setPressed(pressed: Boolean) { super.setPressed(pressed); invalidate() }

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        val cx = width / 2f
        // The radius takes the tighter of the two limits: a 100 by 120 px view gives min(40, 40.8)
        // = 40.
        val r = min(width * 0.40f, height * 0.34f)
        val cy = r + 6 * d
        val t = if (reduce) 0f else (SystemClock.uptimeMillis() - epoch) / 1000f
        val sink = if (isPressed) 4 * d else 0f

        // pulsing ring on the next node
        if (next) {
            // The phase repeats every 1.25 s; at 0.5 the ring is 2d wide with radius r + 14d.
            val phase = (t * 0.8f) % 1f
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 4 * d * (1f - phase)
            paint.color = Ink.alpha(0xFFFFC531.toInt(), 1f - phase)
            c.drawCircle(cx, cy + 3 * d, r + 6 * d + 16 * d * phase, paint)
            paint.style = Paint.Style.FILL
        }

        val face = if (played || next) theme.wall else 0xFFF4E3BD.toInt()
        val dark = if (played || next) theme.wallDark else 0xFFE2CD9F.toInt()

        // carved token: shadow, rim, face and highlight
        paint.color = 0xFF112826.toInt(); c.drawCircle(cx, cy + 3 * d, r + 3 * d, paint)
        paint.color = dark; c.drawCircle(cx, cy + 4 * d, r, paint)
        paint.color = face; c.drawCircle(cx, cy - 1 * d + sink, r - 1.5f * d, paint)
        paint.color = 0x44FFFFFF
        c.drawOval(cx - r * 0.55f, cy - r * 0.8f + sink, cx + r * 0.4f, cy - r * 0.35f + sink, paint)

        // number
        text.textSize = r * 0.95f
        val label = number.toString()
        // Unplayed nodes use colour 0, which is fully transparent, so their shadow copy of the
        // number draws nothing.
        text.color = if (played || next) 0x66000000 else 0
        c.drawText(label, cx, cy + r * 0.33f + 2 * d + sink, text)
        text.color = if (played || next) 0xFFFFF6E3.toInt() else 0xFF1D3532.toInt()
        c.drawText(label, cx, cy + r * 0.33f + sink, text)

        // stars
        val ss = r * 0.26f
        val sy = cy + r + ss + 6 * d
        for (i in 0..2) {
            // Stars sit at offsets of -2.3ss, 0 and +2.3ss, and the middle one is raised by
            // 0.35ss.
            val sx = cx + (i - 1) * ss * 2.3f
            val yy = sy - if (i == 1) ss * 0.35f else 0f
            Badges.star(c, sx, yy, ss, i < stars, ss * 0.3f)
        }
        // Only the next node requests more frames, and only while motion is not reduced.
        if (next && !reduce) postInvalidateOnAnimation()
    }
}
