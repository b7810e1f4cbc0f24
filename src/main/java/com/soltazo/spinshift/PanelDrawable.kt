/*
 * Paints a raised, rounded button background as four stacked round rects, each sized in dp from
 * the context and drawn with one reused Paint.
 */
package com.soltazo.spinshift

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable

// A chunky raised button: a dark rim, a deep slab and a face on top with a bright strip.
class PanelDrawable(
    private val context: Context,
    var face: Int = 0xFFFFF6E0.toInt(),
    var slab: Int = 0xFFE2CD9F.toInt(),
    private val radiusDp: Float = 20f,
) : Drawable() {
    /**
     * Every layer shares this paint, so a colour filter applies to all of them.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Applied to the whole panel as one layer, since each colour below resets the paint's alpha.
    private var fade = 255

    override fun draw(c: Canvas) {
        val b = bounds
        val r = context.dp(radiusDp).toFloat()
        val o = context.dp(2.5f).toFloat()
        val depth = context.dp(5f).toFloat()
        val layer = if (fade < 255) c.saveLayerAlpha(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), fade) else -1
        // the dark rim around the whole panel
        paint.color = 0xFF112826.toInt()
        c.drawRoundRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), r, r, paint)
        paint.color = slab
        // The slab sits inset by 2.5dp, so the dark rim shows only as an outline.
        c.drawRoundRect(b.left + o, b.top + o, b.right - o, b.bottom - o, r - o, r - o, paint)
        paint.color = face
        // The face stops 5dp above the slab's bottom, which leaves the slab visible as a lip; with
        // 1dp equal to 1px and a height of 100, the face ends at 92.5 and the slab at 97.5.
        c.drawRoundRect(b.left + o, b.top + o, b.right - o, b.bottom - o - depth, r - o, r - o, paint)
        // a bright strip across the face for a bevel
        paint.color = 0x33FFFFFF
        // The strip is inset sideways by 0.4 of the radius (8dp at 20dp) and runs from 3dp to 7dp
        // below the inset top.
        c.drawRoundRect(
            b.left + o + r * 0.4f, b.top + o + context.dp(3f),
            b.right - o - r * 0.4f, b.top + o + context.dp(7f), r, r, paint,
        )
        if (layer >= 0) c.restoreToCount(layer)
    }

    override fun setAlpha(alpha: Int) { fade = alpha; invalidateSelf() }
    override fun setColorFilter(filter: ColorFilter?) { paint.colorFilter = filter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
}
