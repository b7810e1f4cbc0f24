/*
 * Draws the results header entirely in onDraw from the seconds elapsed since construction, so each
 * frame depends only on that time and on won, stars and banner. With reduce-motion on, the time is
 * pinned at 5 so every timed element is already past its animation and no further frames are
 * requested. Otherwise onDraw keeps scheduling itself: indefinitely when won, since the rays keep
 * turning, and until 4 seconds have passed when lost. The played flags are the only state drawing
 * changes, and they make each earned star's sound fire once.
 */
package com.soltazo.spinshift

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/**
 * The results header: rotating rays and a glow behind the stars when won,
 * a banner that pops in, then up to three stars stamped in one by one,
 * each earned one with a ring, sparks and a sound. Everything is drawn from
 * the clock; with reduce-motion the final state is shown from the start.
 */
@SuppressLint("ViewConstructor")
class ResultsHero(
    context: Context,
    private val won: Boolean,
    private val stars: Int,
    private val banner: String,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Type.display(context)
        textAlign = Paint.Align.CENTER
    }
    /**
     * Start time for the whole animation; uptimeMillis is monotonic, so wall-clock changes cannot
     * jump the reveal.
     */
    private val epoch = SystemClock.uptimeMillis()
    private val reduce = context.reduceMotion()
    private val density = resources.displayMetrics.density
    /**
     * One flag per star slot, set on the first frame that slot lands, because onDraw runs every
     * frame but the sound must play once.
     */
    private val played = BooleanArray(3)
    /**
     * Reused for the rays and both ribbon tails; each shape resets it before building.
     */
    private val path = Path()

    init {
        contentDescription = if (won) "$banner. $stars of 3 stars" else banner
    }

    override fun onDraw(c: Canvas) {
        // Five seconds is far past the last star's start at 1.19 s and its ring window, so
        // reduce-motion shows the finished layout.
        val t = if (reduce) 5f
        else (SystemClock.uptimeMillis() - epoch) / 1000f
        val w = width.toFloat()
        val h = height.toFloat()
        val cx = w / 2
        val starY = h * 0.66f

        // When won: rotating rays and a glow behind the stars.
        if (won) {
            c.save()
            c.translate(cx, starY)
            // Ten degrees per second, so the ray set turns fully every 36 seconds.
            c.rotate(t * 10f)
            // Fourteen triangular wedges about 25.7° apart, each from the star centre out a
            // distance of the view width and 52dp across at its far end.
            repeat(14) {
                c.rotate(360f / 14)
                paint.color = Ink.alpha(0xFFFFC531.toInt(), 0.10f)
                path.reset()
                path.moveTo(0f, 0f)
                path.lineTo(-26 * density, -w)
                path.lineTo(26 * density, -w)
                path.close()
                c.drawPath(path, paint)
            }
            c.restore()
            // A new gradient is built each frame, fading from 30% gold at the centre to
            // transparent at 0.45 of the width.
            paint.shader = RadialGradient(
                cx, starY, w * 0.45f, Ink.alpha(0xFFFFC531.toInt(), 0.30f),
                Ink.alpha(0xFFFFC531.toInt(), 0f), Shader.TileMode.CLAMP)
            c.drawCircle(cx, starY, w * 0.45f, paint)
            // Cleared so the banner and star fills below use plain colors instead of the glow
            // gradient.
            paint.shader = null
        }

        // ---- the banner ----
        val bt = easeOutBack(t / 0.45f, 2.2f)
        // For example, a 400dp wide view gives 0.9 × 400 = 360dp, capped to 340dp.
        val bw = minOf(0.9f * w, 340 * density)
        val bh = 58 * density
        val by = h * 0.2f
        c.save()
        c.translate(cx, by)
        // Scaling after the translate grows the banner about its own centre rather than the view's
        // corner.
        c.scale(bt, bt)
        val face = if (won) 0xFFF0592F.toInt() else 0xFF6B7F7B.toInt()
        val dark = if (won) 0xFFA8331C.toInt() else 0xFF44555A.toInt()
        // Ribbon tails on each side.
        for (side in intArrayOf(-1, 1)) {
            path.reset()
            // side flips the sign, so each tail is the other's mirror; the inner edge tucks 16dp
            // under the plate and the outer edge reaches 22dp beyond it.
            val ex = side * (bw / 2 + 22 * density)
            val ix = side * (bw / 2 - 16 * density)
            path.moveTo(ix, -bh * 0.25f)
            path.lineTo(ex, -bh * 0.25f)
            // The notch point sits 14dp back toward the plate, cutting the swallowtail.
            path.lineTo(ex - side * 14 * density, bh * 0.2f)
            path.lineTo(ex, bh * 0.62f)
            path.lineTo(ix, bh * 0.62f)
            path.close()
            // Stroking first and then filling the same path leaves only the outer half of the 5dp
            // stroke visible as an outline.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 5 * density
            paint.strokeJoin = Paint.Join.ROUND
            paint.color = 0xFF112826.toInt()
            c.drawPath(path, paint)
            // FILL is left set here, and the plate's round rects below rely on it.
            paint.style = Paint.Style.FILL
            paint.color = dark
            c.drawPath(path, paint)
        }
        // The banner plate: outline, shadow, face and highlight.
        paint.color = 0xFF112826.toInt()
        // A dark rect 3dp larger on every side forms the plate's outline.
        c.drawRoundRect(-bw / 2 - 3 * density, -bh / 2 - 3 * density, bw / 2 + 3 * density,
            bh / 2 + 3 * density, 12 * density, 12 * density, paint)
        paint.color = dark
        c.drawRoundRect(-bw / 2, -bh / 2, bw / 2, bh / 2, 10 * density, 10 * density, paint)
        paint.color = face
        // The face stops 6dp short of the bottom, leaving a strip of the darker color as a lip.
        c.drawRoundRect(-bw / 2, -bh / 2, bw / 2, bh / 2 - 6 * density, 10 * density, 10 * density, paint)
        paint.color = 0x40FFFFFF
        c.drawRoundRect(-bw / 2 + 14 * density, -bh / 2 + 4 * density, bw / 2 - 14 * density,
            -bh / 2 + 14 * density, 6 * density, 6 * density, paint)
        text.textSize = 30 * density
        // Shrinks the text 1dp at a time until it fits the plate minus 24dp or reaches the 14dp
        // floor, where it may still overflow.
        while (text.measureText(banner) > bw - 24 * density && text.textSize > 14 * density) {
            text.textSize -= density
        }
        text.color = 0x66000000
        // The shadow copy is drawn 2dp lower first so the light text covers it.
        c.drawText(banner, 0f, 9 * density + 2 * density, text)
        text.color = 0xFFFFF6E3.toInt()
        c.drawText(banner, 0f, 9 * density, text)
        c.restore()

        // ---- the stars ----
        val r = minOf(46 * density, w * 0.11f)
        // Star i starts at 0.55 + 0.32·i seconds (0.55, 0.87, 1.19), and st runs from 0 to 1 over
        // the following 0.32 seconds.
        for (i in 0 until 3) {
            val at = 0.55f + i * 0.32f
            val st = (t - at) / 0.32f
            // Stars sit at −2.5r, 0 and +2.5r from centre; the middle one is raised 0.45r and
            // drawn 15% larger.
            val sx = cx + (i - 1) * r * 2.5f
            val sy = starY + if (i == 1) -r * 0.45f else 0f
            // When lost, every slot stays unearned, whatever stars holds.
            val earnedHere = won && i < stars
            // Before its start time, each slot shows the unearned star at rest.
            if (st <= 0f) {
                Badges.star(c, sx, sy, r * (if (i == 1) 1.15f else 1f), false)
                continue
            }
            if (earnedHere && !played[i]) {
                played[i] = true
                // Since i is at most 2, the three slots play STAR1, STAR2 and STAR3.
                Sfx.play(Sfx.STAR1 + minOf(i, 2), vary = 0f)
            }
            // If easeOutBack maps 0 to 0 and 1 to 1, an earned star shrinks from 2.2× to 1× over
            // its 0.32 s landing; unearned stars stay at 1×.
            val bounce = if (earnedHere && st < 1f) 2.2f - easeOutBack(st, 2.4f) * 1.2f else 1f
            c.save()
            c.translate(sx, sy)
            c.scale(bounce, bounce)
            Badges.star(c, 0f, 0f, r * (if (i == 1) 1.15f else 1f), earnedHere)
            c.restore()
            // Ring and sparks as an earned star lands.
            if (earnedHere && st in 0f..1.2f) {
                // q goes from 0 to 1 over 1.2 units of st, about 0.38 s, as the ring grows from r
                // to 2.1r while thinning and fading.
                val q = (st / 1.2f).coerceIn(0f, 1f)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 4 * density * (1 - q)
                paint.color = Ink.alpha(0xFFFFFFFF.toInt(), 1f - q)
                c.drawCircle(sx, sy, r * (1f + q * 1.1f), paint)
                paint.style = Paint.Style.FILL
                // Eight sparks 45° apart, each star's set rotated by i radians, move out from 1.1r
                // to 2.5r while shrinking from 4dp to nothing.
                repeat(8) { k ->
                    val a = k * (kotlin.math.PI.toFloat() / 4) + i
                    val dist = r * (1.1f + q * 1.4f)
                    paint.color = Ink.alpha(0xFFFFC531.toInt(), 1f - q)
                    c.drawCircle(
                        sx + cos(a) * dist,
                        sy + sin(a) * dist,
                        4 * density * (1f - q), paint
                    )
                }
            }
        }
        // Keep animating while won, or until the reveal has finished.
        if (!reduce && (won || t < 4f)) postInvalidateOnAnimation()
    }
}
