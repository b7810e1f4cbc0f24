/*
 * The candy button: text in the display face on a raised face over a darker slab and a dark rim,
 * with an optional glyph at its start, or centred when there is no text. Pressing sinks the face
 * onto the slab. face and slab may be changed later; callers invalidate afterwards.
 */
package com.soltazo.spinshift

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.Gravity
import android.widget.TextView
import kotlin.math.min

@SuppressLint("ViewConstructor", "AppCompatCustomView")
class Candy(
    context: Context,
    var face: Int,
    var slab: Int,
    textColor: Int,
    private val glyph: String? = null,
    private val glyphColor: Int = textColor,
    private val radius: Float = 16f,
    private val depth: Float = 5f,
) : TextView(context) {
    /** Glyph size as a share of the face height. */
    var glyphScale = .5f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setTextColor(textColor)
        typeface = Type.display(context)
        textSize = 19f
        gravity = Gravity.CENTER
        minHeight = context.dp(52)
        setPadding(context.dp(16), 0, context.dp(16), context.dp(depth))
        isClickable = true
        isFocusable = true
    }

    override fun setPressed(pressed: Boolean) { super.setPressed(pressed); invalidate() }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val lip = context.dp(depth).toFloat(); val o = context.dp(2.5f).toFloat()
        val r = min(context.dp(radius).toFloat(), h / 2)
        val sink = if (isPressed) lip * .6f else 0f
        paint.color = 0xFF112826.toInt()
        c.drawRoundRect(0f, 0f, w, h, r, r, paint)
        paint.color = slab
        c.drawRoundRect(o, o + sink, w - o, h - o, r - o, r - o, paint)
        paint.color = face
        c.drawRoundRect(o, o + sink, w - o, h - o - lip + sink, r - o, r - o, paint)
        c.save(); c.translate(0f, sink)
        glyph?.let {
            val x = if (text.isEmpty()) w / 2 else context.dp(28).toFloat()
            Glyphs.draw(c, it, x, (h - lip) / 2, (h - lip) * glyphScale, glyphColor)
        }
        super.onDraw(c)
        c.restore()
    }
}
