/*
 * Holds a glyph kind and colour fixed at construction and hands the drawing to Glyphs on each draw
 * pass.
 */
package com.soltazo.spinshift

import android.content.Context
import android.graphics.Canvas
import android.view.View

/** Draws a single glyph centred in the view, scaled to its smaller side. */
class GlyphView(context: Context, private val kind: String, private val color: Int) : View(context) {
    override fun onDraw(c: Canvas) {
        // Size is 92% of the shorter side, so a 200×100 view gets 92.
        Glyphs.draw(c, kind, width / 2f, height / 2f, minOf(width, height) * 0.92f, color)
    }
}
