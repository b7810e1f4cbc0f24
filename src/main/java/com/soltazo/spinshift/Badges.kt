/*
 * Draws star and heart badges as three stacked glyph passes. First comes a dark rim, shifted down;
 * then the body color; then a smaller, lighter face, raised slightly. An earned star or full heart
 * also gets a white highlight dot. Both methods share one Paint and reset its style and shader
 * first, so earlier drawing cannot leak in.
 */
package com.soltazo.spinshift

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/** Star and heart badges, each drawn as layered glyph passes over a dark rim. */
object Badges {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** A star centred on (x, y). [outline] widens the dark rim drawn behind it. */
    fun star(c: Canvas, x: Float, y: Float, r: Float, earned: Boolean, outline: Float = r * 0.2f) {
        paint.style = Paint.Style.FILL
        paint.shader = null
        paint.color = 0xFF112826.toInt()
        // The rim grows by outline and drops by 0.35 of it. With r=20 and the default outline of
        // 4, the rim has radius 24 and sits 1.4 lower.
        Glyphs.star(c, x, y + outline * 0.35f, r + outline, paint)
        paint.color = if (earned) 0xFFC98A0B.toInt() else 0xFF3D5A56.toInt()
        // Shifted down by 0.08r under the face so that a sliver shows below it like a bevel.
        Glyphs.star(c, x, y + r * 0.08f, r, paint)
        paint.color = if (earned) 0xFFFFC531.toInt() else 0xFF587A74.toInt()
        Glyphs.star(c, x, y - r * 0.04f, r * 0.86f, paint)
        if (earned) {
            paint.color = 0x88FFFFFF.toInt()
            c.drawCircle(x - r * 0.26f, y - r * 0.30f, r * 0.16f, paint)
        }
    }

    /** A heart centred on (x, y). [flash] 0..1 mixes the fill toward white. */
    fun heart(c: Canvas, x: Float, y: Float, r: Float, full: Boolean, flash: Float = 0f) {
        paint.style = Paint.Style.FILL
        paint.shader = null
        paint.color = 0xFF112826.toInt()
        // The rim is 1.22 times the heart radius and sits 0.06r lower, so it shows on every side.
        Glyphs.heart(c, x, y + r * 0.06f, r * 1.22f, paint)
        // Flash only tints a full heart; an empty heart keeps its fixed color whatever the flash
        // value.
        val fill = if (full) Ink.mix(0xFFC8243B.toInt(), Color.WHITE, flash) else 0xFF2F4A47.toInt()
        paint.color = fill
        Glyphs.heart(c, x, y, r, paint)
        paint.color = if (full) Ink.mix(0xFFFF5068.toInt(), Color.WHITE, flash) else 0xFF3F5D59.toInt()
        Glyphs.heart(c, x, y - r * 0.10f, r * 0.82f, paint)
        if (full) {
            paint.color = 0xAAFFFFFF.toInt()
            c.drawCircle(x - r * 0.42f, y - r * 0.38f, r * 0.17f, paint)
        }
    }
}
