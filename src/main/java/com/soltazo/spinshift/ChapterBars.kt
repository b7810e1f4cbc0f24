/*
 * Draws one rounded bar per chapter value, scaled so that a value equal to max fills the rail
 * between the top and bottom insets. Each bar has its value printed above it and its 1-based index
 * below. The bars rise one after another on an eased curve timed from the view's creation. Frames
 * are requested only for the first 2.2 s, and reduceMotion shows the final heights at once. Labels
 * and values are indexed together, so both lists need the same length.
 */
package com.soltazo.spinshift

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View

/** A bar per chapter showing its stars out of [max]. The bars grow in once, then sit still. */
class ChapterBars(
    context: Context,
    private val values: List<Int>,
    private val max: Int,
    private val labels: List<String>,
) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Type.display(context); textAlign = Paint.Align.CENTER
    }
    private val epoch = SystemClock.uptimeMillis()
    private val reduce = context.reduceMotion()

    init {
        contentDescription = labels.indices.joinToString { i ->
            "${labels[i]} ${values[i]} of $max stars"
        }
    }

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        val n = values.size
        val gap = 10 * d
        // Example: width 300, d=2, n=5 gives gap=20 and bw=(300-80)/5=44.
        val bw = (width - gap * (n - 1)) / n
        val top = 22 * d
        val bottom = height - 26 * d

        for (i in 0 until n) {
            // Stagger the rise: each bar starts a short beat after the one before it.
            val dt = SystemClock.uptimeMillis() - epoch - 200 - i * 90L
            // Clamping to 0 keeps a bar empty until its start time.
            val k = if (reduce) 1f else easeOutBack(dt / 700f, 1.3f).coerceAtLeast(0f)
            val x = i * (bw + gap)
            // Bar colors cycle through the themes when there are more chapters than themes.
            val theme = Themes.all[i % Themes.all.size]

            // Empty rail.
            paint.color = 0x33000000
            c.drawRoundRect(x, top, x + bw, bottom, 10 * d, 10 * d, paint)

            // max is raised to at least 1 so that a zero max cannot divide by zero. Example: a
            // rail of 200 with value 3 and max 6 at k=1 gives a height of 100.
            val h = (bottom - top) * values[i] / max.coerceAtLeast(1) * k
            // Bars shorter than a pixel draw no body; the value text is still drawn.
            if (h > 1f) {
                paint.color = 0xFF112826.toInt()
                c.drawRoundRect(x - 2 * d, bottom - h - 2 * d, x + bw + 2 * d, bottom + 2 * d,
                    10 * d, 10 * d, paint)
                paint.color = theme.wallDark
                c.drawRoundRect(x, bottom - h, x + bw, bottom, 9 * d, 9 * d, paint)
                paint.color = theme.wall
                c.drawRoundRect(x, bottom - h, x + bw - 4 * d, bottom - 3 * d, 9 * d, 9 * d, paint)
                paint.color = 0x44FFFFFF
                c.drawRoundRect(x + 4 * d, bottom - h + 4 * d, x + 9 * d, bottom - 8 * d,
                    3 * d, 3 * d, paint)
            }

            text.textSize = 15 * d
            text.color = 0xFFFFF6E3.toInt()
            // The value sits just above the bar but is never placed higher than 4dp above the rail
            // top.
            c.drawText(values[i].toString(), x + bw / 2, (bottom - h - 6 * d).coerceAtLeast(top - 4 * d), text)
            text.textSize = 13 * d
            text.color = 0xFFA7D3C9.toInt()
            c.drawText((i + 1).toString(), x + bw / 2, height - 6 * d, text)
        }
        // Redraws stop after 2.2 s, and the bars then stay at their last drawn heights.
        if (!reduce && SystemClock.uptimeMillis() - epoch < 2200) postInvalidateOnAnimation()
    }
}
