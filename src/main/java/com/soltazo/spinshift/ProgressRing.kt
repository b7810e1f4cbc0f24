/*
 * Draws a ring whose arc and centre count climb toward value out of total, requesting another
 * frame on each draw until the eased fraction reaches 1. Timing runs from construction, not from
 * the first draw. One stroke paint is reused for the track, arc and edge, so each step sets its
 * width and colour before it draws.
 */
package com.soltazo.spinshift

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Circular progress: a dark track with an arc filling from the top with
 * eased motion, and the count inside in the display face. With reduced
 * motion the settled ring is drawn at once. The count is also exposed as
 * the content description.
 */
class ProgressRing(
    context: Context,
    private val value: Int,
    private val total: Int,
    private val caption: String,
    private val color: Int = 0xFFFFC531.toInt(),
) : View(context) {

    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Type.display(context)
        textAlign = Paint.Align.CENTER
    }

    private val epoch = SystemClock.uptimeMillis()
    private val reduce = context.reduceMotion()

    init {
        contentDescription = "$value of $total $caption"
    }

    override fun onDraw(canvas: Canvas) {
        val dp = resources.displayMetrics.density
        val fraction: Float
        if (reduce) {
            fraction = 1f
        } else {
            // Motion waits 150 ms after construction and then spans 1100 ms, so at 700 ms since is
            // (700 - 150) / 1100 = 0.5.
            val since = (SystemClock.uptimeMillis() - epoch - 150) / 1100f
            fraction = easeOut(since)
        }

        // In a 200 px square at density 2, radius is 80 and stroke 17.6, so the wider track
        // reaches 80 + 14.8 = 94.8 px, inside the 100 px half-width.
        val radius = min(width, height) * 0.40f
        val cx = width / 2f
        val cy = height / 2f
        val stroke = radius * 0.22f

        // track
        ringPaint.style = Paint.Style.STROKE
        ringPaint.strokeCap = Paint.Cap.ROUND
        // The wider pass is drawn first, so it leaves a 3 dp rim on each side of the narrower one.
        ringPaint.strokeWidth = stroke + 6 * dp
        ringPaint.color = 0xFF112826.toInt()
        canvas.drawCircle(cx, cy, radius, ringPaint)
        ringPaint.strokeWidth = stroke
        ringPaint.color = 0xFF0B3A37.toInt()
        canvas.drawCircle(cx, cy, radius, ringPaint)

        // filling arc + its light edge
        val sweep = 360f * value / total.coerceAtLeast(1) * fraction
        if (sweep > 0f) {
            ringPaint.color = color
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, -90f, sweep, false, ringPaint)
            ringPaint.strokeWidth = stroke * 0.3f
            ringPaint.color = 0x55FFFFFF
            canvas.drawArc(
                cx - radius - stroke * 0.15f, cy - radius - stroke * 0.15f,
                cx + radius + stroke * 0.15f, cy + radius + stroke * 0.15f,
                -90f, sweep, false, ringPaint,
            )
        }
        ringPaint.style = Paint.Style.FILL

        // readout
        text.textSize = radius * 0.62f
        // The count follows the same fraction, so 7 at fraction 0.5 shows round(3.5) = 4.
        val counted = (value * fraction).roundToInt()
        text.color = 0x88000000.toInt()
        // This shadow copy sits 2 dp lower and is drawn first, so the main count covers it.
        canvas.drawText("$counted", cx, cy + radius * 0.14f + 2 * dp, text)
        text.color = 0xFFFFF6E3.toInt()
        canvas.drawText("$counted", cx, cy + radius * 0.14f, text)
        text.textSize = radius * 0.20f
        text.color = 0xFFA7D3C9.toInt()
        canvas.drawText("OF $total ${caption.uppercase()}", cx, cy + radius * 0.46f, text)

        if (fraction < 1f) postInvalidateOnAnimation()
    }
}
