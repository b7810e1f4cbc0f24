/*
 * Draws a fixed set of named icons and two reusable shapes onto a Canvas, using a 24×24 design
 * space centred on the origin and scaled to the requested size. One Paint and one Path are shared
 * by draw(), star() and heart(), so each call rewrites them and calls must not interleave. draw()
 * resets colour, fill style, round caps and joins, and shader on entry, but pathEffect and
 * strokeWidth are not reset there: each branch sets the stroke width through strokeStyle() before
 * stroking and sets pathEffect back to null after use. An unknown kind draws nothing.
 */
package com.soltazo.spinshift

import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path

object Glyphs {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    fun draw(c: Canvas, kind: String, cx: Float, cy: Float, size: Float, color: Int) {
        // Example: size 48 gives s = 2, so the design coordinate 11 lands 22 px from the centre.
        val s = size / 24f              // design space 24×24, centered at 0,0
        // The translation comes before the scale, so cx and cy stay in canvas pixels while the
        // glyph coordinates are scaled; the matching restore() at the end undoes both.
        c.save(); c.translate(cx, cy); c.scale(s, s)
        paint.color = color
        paint.style = Paint.Style.FILL
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.shader = null

        when (kind) {
            "rotor" -> {
                // The rotation is undone before the circle is drawn, so only the bar is tilted.
                c.save(); c.rotate(45f)
                c.drawRoundRect(-3.5f, -11f, 3.5f, 11f, 3.5f, 3.5f, paint)
                c.restore()
                c.drawCircle(0f, 0f, 5f, paint)
            }
            "star" -> star(c, 0f, 0f, 11f, paint)
            "flag" -> {
                c.drawRoundRect(-8f, -10f, -5f, 11f, 1.4f, 1.4f, paint)   // pole
                path.reset(); path.moveTo(-5f, -9f); path.lineTo(9f, -5f); path.lineTo(-5f, 1f); path.close()
                c.drawPath(path, paint)
            }
            "play" -> { path.reset(); path.moveTo(-6f, -9f); path.lineTo(9f, 0f); path.lineTo(-6f, 9f); path.close()
                // The rounded corners apply only to this triangle, because pathEffect goes back to
                // null right after it is drawn.
                paint.pathEffect = CornerPathEffect(2.5f); c.drawPath(path, paint); paint.pathEffect = null }
            "pause" -> {
                c.drawRoundRect(-7f, -8f, -2f, 8f, 1.6f, 1.6f, paint)
                c.drawRoundRect(2f, -8f, 7f, 8f, 1.6f, 1.6f, paint)
            }
            "podium" -> {               // tiered blocks
                c.drawRoundRect(-10f, 0f, -3.5f, 9f, 1.4f, 1.4f, paint)
                c.drawRoundRect(-3f, -7f, 3f, 9f, 1.4f, 1.4f, paint)
                c.drawRoundRect(3.5f, -3f, 10f, 9f, 1.4f, 1.4f, paint)
            }
            "grid" -> for (x in 0..1) for (y in 0..1)
                // The loops draw four 8×8 squares on a 10-unit pitch; for example, x = 1, y = 0
                // spans 1..9 horizontally and -9..-1 vertically.
                c.drawRoundRect(-9f + x * 10f, -9f + y * 10f, -1f + x * 10f, -1f + y * 10f, 2.2f, 2.2f, paint)
            "trophy" -> {
                path.reset(); path.moveTo(-7f, -9f); path.lineTo(7f, -9f); path.lineTo(6f, -1f)
                path.quadTo(0f, 5f, -6f, -1f); path.close(); c.drawPath(path, paint)
                c.drawRect(-1.6f, 1f, 1.6f, 6f, paint)
                c.drawRoundRect(-6f, 5.5f, 6f, 9f, 1.5f, 1.5f, paint)
                // The style stays stroke from here on, so both arcs draw as outlines. The left arc
                // starts at 90° and sweeps clockwise through 180° to the left side, while the
                // right arc starts at -90° and sweeps through 0° to the right side.
                strokeStyle(2.2f)
                c.drawArc(-11f, -8f, -3f, 0f, 90f, 180f, false, paint)
                c.drawArc(3f, -8f, 11f, 0f, -90f, 180f, false, paint)
            }
            "friends" -> {
                // Stroke mode makes the two circles rings joined by the line.
                strokeStyle(3f)
                c.drawLine(-5f, 4f, 5f, -4f, paint)
                c.drawCircle(-6f, 5f, 4f, paint)
                c.drawCircle(6f, -5f, 4f, paint)
            }
            "next" -> {
                strokeStyle(3.2f)
                path.reset(); path.moveTo(-3f, -8f); path.lineTo(5f, 0f); path.lineTo(-3f, 8f)
                c.drawPath(path, paint)
            }
            "home" -> {
                path.reset()
                path.moveTo(-10f, -1f); path.lineTo(0f, -10f); path.lineTo(10f, -1f); path.lineTo(7f, -1f)
                path.lineTo(7f, 9f); path.lineTo(2.5f, 9f); path.lineTo(2.5f, 3f); path.lineTo(-2.5f, 3f)
                path.lineTo(-2.5f, 9f); path.lineTo(-7f, 9f); path.lineTo(-7f, -1f); path.close()
                paint.pathEffect = CornerPathEffect(1.5f); c.drawPath(path, paint); paint.pathEffect = null
            }
            "replay" -> {
                strokeStyle(3.2f)
                // The arc starts at -60° and sweeps 290°, so it ends at 230° and leaves a 70° gap
                // near the top, which is where the filled triangle is drawn.
                c.drawArc(-8f, -8f, 8f, 8f, -60f, 290f, false, paint)
                fillStyle()
                path.reset(); path.moveTo(1f, -12f); path.lineTo(8.5f, -7f); path.lineTo(1f, -2f); path.close()
                c.drawPath(path, paint)
            }
            "calendar" -> {
                c.drawRoundRect(-9f, -7f, 9f, 9f, 3f, 3f, paint)
                // The inner rectangle uses a fixed colour, and the caller's colour is put back
                // before the tabs and marker are drawn.
                paint.color = 0xFFFFF6E3.toInt(); c.drawRect(-6.5f, -1f, 6.5f, 6.5f, paint); paint.color = color
                c.drawRoundRect(-6f, -10f, -3f, -4f, 1.5f, 1.5f, paint)
                c.drawRoundRect(3f, -10f, 6f, -4f, 1.5f, 1.5f, paint)
                c.drawRect(-4.5f, 0.5f, -1f, 3.5f, paint)
            }
            "back" -> {
                strokeStyle(3.6f)
                path.reset(); path.moveTo(4f, -9f); path.lineTo(-5f, 0f); path.lineTo(4f, 9f)
                c.drawPath(path, paint)
            }
            "hammer" -> {
                c.save(); c.rotate(-40f)
                c.drawRoundRect(-1.8f, -3f, 1.8f, 11f, 1.5f, 1.5f, paint)     // handle
                c.drawRoundRect(-8f, -9f, 8f, -3f, 2f, 2f, paint)             // head
                c.restore()
            }
            "bolt" -> {
                path.reset()
                path.moveTo(2f, -11f); path.lineTo(-7f, 2f); path.lineTo(-0.5f, 2f)
                path.lineTo(-2.5f, 11f); path.lineTo(7f, -2f); path.lineTo(0.5f, -2f); path.close()
                paint.pathEffect = CornerPathEffect(1.2f); c.drawPath(path, paint); paint.pathEffect = null
            }
            "dice" -> {
                c.drawRoundRect(-9f, -9f, 9f, 9f, 3.5f, 3.5f, paint)
                paint.color = 0xFF112826.toInt()
                // The five dots sit at the centre and at the four corners offset by ±4.
                listOf(-4f to -4f, 4f to 4f, 0f to 0f, 4f to -4f, -4f to 4f).forEach { (dx, dy) ->
                    c.drawCircle(dx, dy, 1.8f, paint) }
            }
            "check" -> {
                strokeStyle(4f)
                path.reset(); path.moveTo(-8f, 0f); path.lineTo(-2.5f, 6f); path.lineTo(8.5f, -6f)
                c.drawPath(path, paint)
            }
            "lock" -> {
                strokeStyle(2.8f)
                // The arc from 180° sweeping 180° traces the upper half of the box; the filled
                // body drawn next covers its open ends.
                c.drawArc(-5.5f, -11f, 5.5f, 1f, 180f, 180f, false, paint)
                fillStyle()
                c.drawRoundRect(-8f, -3f, 8f, 9f, 2.5f, 2.5f, paint)
            }
            "heart" -> heart(c, 0f, 0f, 11f, paint)
            "gear" -> {
                // Eight teeth are drawn at 45° steps, each spanning radius 5 to 11, and the
                // 7.6-radius disc drawn next covers their inner ends.
                for (i in 0 until 8) {
                    c.save(); c.rotate(i * 45f)
                    c.drawRoundRect(-2.6f, -11f, 2.6f, -5f, 1.2f, 1.2f, paint)
                    c.restore()
                }
                c.drawCircle(0f, 0f, 7.6f, paint)
                paint.color = Ink.alpha(0xFF112826.toInt(), 0f); paint.xfermode = null
                strokeStyle(0f); fillStyle()
                // The centre dot uses one of two fixed colours, chosen by whether the caller's
                // colour equals one exact value.
                paint.color = if (color == 0xFF1D3532.toInt()) 0xFFFFF6E0.toInt() else 0xFF112826.toInt()
                c.drawCircle(0f, 0f, 3.2f, paint)
            }
            "shop" -> {
                strokeStyle(2.8f)
                c.drawRoundRect(-5f, -10f, 5f, 2f, 5f, 5f, paint)
                fillStyle()
                c.drawRoundRect(-10f, -5f, 10f, 11f, 3f, 3f, paint)
                // star() resets the shared path, which is fine here because the outline path has
                // already been drawn.
                paint.color = 0xFFFFC531.toInt(); star(c, 0f, 3f, 5.6f, paint)
            }
            "globe" -> {
                strokeStyle(2.6f)
                c.drawCircle(0f, 0f, 9f, paint)
                // The oval is 8 wide and 18 tall, so it stays inside the 9-radius circle.
                c.drawOval(-4f, -9f, 4f, 9f, paint)
                c.drawLine(-9f, 0f, 9f, 0f, paint)
                c.drawLine(-7.5f, -4.5f, 7.5f, -4.5f, paint)
                c.drawLine(-7.5f, 4.5f, 7.5f, 4.5f, paint)
            }
            "sound" -> {
                path.reset()
                path.moveTo(-10f, -4f); path.lineTo(-5f, -4f); path.lineTo(1f, -10f)
                path.lineTo(1f, 10f); path.lineTo(-5f, 4f); path.lineTo(-10f, 4f); path.close()
                c.drawPath(path, paint)
                strokeStyle(2.4f)
                c.drawArc(-4f, -6f, 8f, 6f, -50f, 100f, false, paint)
                c.drawArc(-4f, -11f, 12f, 11f, -50f, 100f, false, paint)
            }
            "vibrate" -> {
                c.drawRoundRect(-5f, -10f, 5f, 10f, 2.5f, 2.5f, paint)
                strokeStyle(2.2f)
                c.drawLine(-9f, -5f, -9f, 5f, paint)
                c.drawLine(9f, -5f, 9f, 5f, paint)
                // These outer lines sit at x = ±12.5, and with half the 2.2 stroke width they
                // reach 13.6, past the 12-unit half-width of the design box.
                c.drawLine(-12.5f, -3f, -12.5f, 3f, paint)
                c.drawLine(12.5f, -3f, 12.5f, 3f, paint)
            }
            "help" -> {
                strokeStyle(3.4f)
                // The two cubic curves form the hook of the question mark, ending at (0, 4); the
                // dot below it is filled.
                path.reset(); path.moveTo(-5f, -4f); path.cubicTo(-5f, -11f, 6f, -11f, 6f, -4f)
                path.cubicTo(6f, 0f, 0f, 0f, 0f, 4f)
                c.drawPath(path, paint)
                fillStyle()
                c.drawCircle(0f, 9f, 2.2f, paint)
            }
        }
        c.restore()
    }

    /**
     * The style chosen here stays in effect until fillStyle() is called or the next draw() call
     * resets it.
     */
    private fun strokeStyle(w: Float) { paint.style = Paint.Style.STROKE; paint.strokeWidth = w }
    private fun fillStyle() { paint.style = Paint.Style.FILL }

    /**
     * The star uses ten vertices 36° apart, starting straight up at -π/2 and alternating between
     * radius r and 0.5r. For r = 11, the first point is (x, y - 11) and the second lies at -54°
     * with radius 5.5. The corner radius is r × 0.14 = 1.54, and the caller's pathEffect is
     * restored afterwards.
     */
    fun star(c: Canvas, x: Float, y: Float, r: Float, paint: Paint) {
        path.reset()
        for (i in 0 until 10) {
            val a = -Math.PI / 2 + i * Math.PI / 5
            val rr = if (i % 2 == 0) r else r * 0.5f
            val px = x + (kotlin.math.cos(a) * rr).toFloat()
            val py = y + (kotlin.math.sin(a) * rr).toFloat()
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        path.close()
        val pe = paint.pathEffect; paint.pathEffect = CornerPathEffect(r * 0.14f)
        c.drawPath(path, paint); paint.pathEffect = pe
    }

    /**
     * The heart starts at the bottom tip, y + 0.95r, and two mirrored cubic curves meet at the top
     * notch, y - 0.38r; for r = 11 these are 10.45 and -4.18. It leaves the paint's pathEffect
     * unchanged.
     */
    fun heart(c: Canvas, x: Float, y: Float, r: Float, paint: Paint) {
        path.reset()
        path.moveTo(x, y + r * 0.95f)
        path.cubicTo(x - r * 1.35f, y + r * 0.05f, x - r * 0.95f, y - r * 1.05f, x, y - r * 0.38f)
        path.cubicTo(x + r * 0.95f, y - r * 1.05f, x + r * 1.35f, y + r * 0.05f, x, y + r * 0.95f)
        path.close()
        c.drawPath(path, paint)
    }
}
