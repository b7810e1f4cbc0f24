/*
 * The workshop palette icon of one tool, named by the tool's label, drawn with the shared glyph set.
 */
package com.soltazo.spinshift

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class ToolGlyph(label: String, private val color: Int) : Drawable() {
    private val kind = when (label) {
        "Wall" -> "grid"; "Erase" -> "back"; "Start" -> "play"; "Goal" -> "flag"
        "Heal" -> "heart"; "Spring" -> "replay"; else -> "bolt"
    }

    override fun draw(c: Canvas) {
        val b = bounds
        Glyphs.draw(c, kind, b.exactCenterX(), b.exactCenterY(), minOf(b.width(), b.height()).toFloat(), color)
    }

    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(filter: ColorFilter?) = Unit
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
