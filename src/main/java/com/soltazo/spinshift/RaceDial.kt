/*
 * Draws a filled disc, a progress arc from the top and a turning rotor, and redraws every frame
 * unless reduced motion is on. The reverse flag changes the inner disc colour, the rotor's
 * direction and phase, and the rotor style, which is read once at construction.
 */
package com.soltazo.spinshift

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import kotlin.math.min

/**
 * A round dial with a progress ring and the labyrinth's rotor turning in
 * its centre. The reversed dial turns the rotor the other way. With
 * reduced motion the rotor stands still.
 */
class RaceDial(
    context: Context,
    private val progress: Float = 1f, // 0..1 — ring fill
    reverse: Boolean = false, // counter-rotating rotor
) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val still = context.reduceMotion()

    // The reversed dial uses the default rotor style; otherwise the garage's style.
    private val finish = if (reverse) RotorStyle() else Garage(context).style()
    private val reverse = reverse

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val r = min(cx, cy)

        paint.style = Paint.Style.FILL
        paint.color = 0xFF112826.toInt()
        canvas.drawCircle(cx, cy, r, paint)
        paint.color = if (reverse) 0xFF1F8A7F.toInt() else 0xFF13605A.toInt()
        canvas.drawCircle(cx, cy, r * 0.89f, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = r * 0.09f
        paint.color = 0xFFF5CF72.toInt()
        // The arc shares the inner disc's 0.89 radius; progress outside 0..1 is clamped, so 1.5
        // draws a full circle.
        canvas.drawArc(
            cx - r * 0.89f, cy - r * 0.89f,
            cx + r * 0.89f, cy + r * 0.89f,
            -90f, 360f * progress.coerceIn(0f, 1f), false, paint,
        )

        // The rotor at the centre, turning backwards when reversed.
        val angle = if (still) 0.61f else (SystemClock.uptimeMillis() % 4800) * 0.001309f
        val spin = if (reverse) -angle else angle
        val fin = if (reverse) 0.72f else 0f
        LabyrinthArt.rotor(canvas, cx, cy, spin + fin, 42f, scale = r / 57f, style = finish)

        if (!still) postInvalidateOnAnimation()
    }
}
