/*
 * Renders a labyrinth course and its pieces onto an Android Canvas. terrain paints the frame and
 * floor, then draws the wall blocks in layered passes over the whole grid, then the markers. mark
 * draws one cell marker, and rotor draws the player piece turned and scaled about its centre.
 * Every draw goes through one Paint and one Path held by the object, so each helper sets the paint
 * fields it relies on before drawing, and concurrent calls would overwrite each other's settings.
 */
package com.soltazo.spinshift

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/**
 * Draws the course terrain, its cell markers and the rotor onto a [Canvas],
 * using one shared paint and one shared path.
 */
object LabyrinthArt {

    /**
     * Helpers reset style, colour and shader each time. strokeCap and strokeJoin are set only
     * inside mark and are never reset, so they carry over into later stroked draws.
     */
    private val sharedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reset before each shape is built, so only one path is live at a time.
     */
    private val path = Path()

    /** Default style for [rotor]. */
    private val stock = RotorStyle()

    /**
     * Takes the colour before the coordinates, unlike disk and ring. A rad of zero or less gives
     * square corners; otherwise rad is used for both corner radii.
     */
    private fun rect(c: Canvas, col: Int, l: Float, t: Float, r: Float, b: Float, rad: Float = 0f) {
        sharedPaint.style = Paint.Style.FILL; sharedPaint.color = col; sharedPaint.shader = null
        if (rad > 0f) c.drawRoundRect(l, t, r, b, rad, rad, sharedPaint) else c.drawRect(l, t, r, b, sharedPaint)
    }

    private fun disk(c: Canvas, x: Float, y: Float, r: Float, col: Int) {
        sharedPaint.style = Paint.Style.FILL; sharedPaint.color = col; sharedPaint.shader = null
        c.drawCircle(x, y, r, sharedPaint)
    }

    /**
     * The stroke is centred on radius r, so it spreads w/2 inside and w/2 outside it.
     */
    private fun ring(c: Canvas, x: Float, y: Float, r: Float, col: Int, w: Float) {
        sharedPaint.style = Paint.Style.STROKE; sharedPaint.color = col; sharedPaint.strokeWidth = w; sharedPaint.shader = null
        c.drawCircle(x, y, r, sharedPaint)
    }

    /** Draws the marker for a cell of [kind] ('2', '3', '4', goal 'g', start 's') centred at (x, y). */
    fun mark(c: Canvas, x: Float, y: Float, kind: Char, t: Float = 0f, squash: Float = 0f) {
        // Any kind other than the five listed draws nothing. t animates the '3' arcs (90° per
        // unit) and the '4' spikes (40° per unit); squash only affects '3'.
        when (kind) {
            'g' -> {
                // Shadow copy drawn 3 px lower at quarter alpha, so it shows only as a rim under
                // the body disk.
                disk(c, x, y + 3, 30f, Ink.alpha(0xFF112826.toInt(), 0.25f))
                disk(c, x, y, 30f, 0xFF112826.toInt())
                c.save()
                // Clips to a circle of radius 26, so only a round part of the 60×60 checker square
                // shows. The save and restore around this block remove the clip afterwards.
                path.reset(); path.addCircle(x, y - 1f, 26f, Path.Direction.CW); c.clipPath(path)
                rect(c, 0xFFFFF6E3.toInt(), x - 30, y - 30, x + 30, y + 30)
                val cs = 10f
                // i and j run from -3 to 2, giving a 6×6 grid of 10 px squares over x-30..x+30.
                // Kotlin's % keeps the sign, so odd sums give ±1 and only even sums match 0: for
                // example (-3,-3) is dark and (-3,-2) is not.
                for (i in -3 until 3) for (j in -3 until 3)
                    if ((i + j) % 2 == 0) rect(c, 0xFF1D3532.toInt(), x + i * cs, y + j * cs, x + i * cs + cs, y + j * cs + cs)
                c.restore()
                ring(c, x, y - 1f, 24f, 0xFFFFC531.toInt(), 5f)
                ring(c, x, y - 1f, 27f, 0xFF112826.toInt(), 2.5f)
                sharedPaint.style = Paint.Style.FILL; sharedPaint.color = 0x55FFFFFF
                c.drawOval(x - 16, y - 22, x + 4, y - 13, sharedPaint)
            }
            '2' -> {
                // crossbar and upright are the half-widths of the dark horizontal and vertical
                // bars. The white bars drawn after them are inset, leaving a dark outline around a
                // plus sign.
                val crossbar = 13f; val upright = 5f
                disk(c, x, y + 3, 25f, Ink.alpha(0xFF112826.toInt(), 0.22f))
                disk(c, x, y, 25f, 0xFF112826.toInt())
                disk(c, x, y, 21.5f, 0xFF23803A.toInt())
                disk(c, x, y - 2, 20f, 0xFF4FC461.toInt())
                rect(c, 0xFF112826.toInt(), x - crossbar, y - 6.5f, x + crossbar, y + 3.5f, 3f)
                rect(c, 0xFF112826.toInt(), x - upright, y - 15, x + upright, y + 12, 3f)
                rect(c, 0xFFFFFFFF.toInt(), x - 10.5f, y - 4f, x + 10.5f, y + 1f, 2f)
                rect(c, 0xFFFFFFFF.toInt(), x - 2.5f, y - 12.5f, x + 2.5f, y + 9.5f, 2f)
                sharedPaint.style = Paint.Style.FILL; sharedPaint.color = 0x55FFFFFF
                c.drawOval(x - crossbar, y - 18, x + 1, y - 11, sharedPaint)
            }
            '3' -> {
                // With squash 1 this gives sx 1.28 and sy 0.78. The scale comes after the
                // translate, so the marker stretches about its own centre and the shapes below use
                // coordinates relative to 0,0.
                val sx = 1f + squash * 0.28f; val sy = 1f - squash * 0.22f
                c.save(); c.translate(x, y); c.scale(sx, sy)
                disk(c, 0f, 4f, 21f, Ink.alpha(0xFF112826.toInt(), 0.25f))
                disk(c, 0f, 0f, 21f, 0xFF112826.toInt())
                disk(c, 0f, 0f, 17.5f, 0xFFC98A0B.toInt())
                disk(c, 0f, -2f, 16.5f, 0xFFFFC531.toInt())
                sharedPaint.style = Paint.Style.STROKE; sharedPaint.strokeWidth = 3f
                sharedPaint.color = 0xFFC98A0B.toInt(); sharedPaint.strokeCap = Paint.Cap.ROUND
                // Two open arcs sweeping 260° and 250°. Both start angles advance by t*90, so the
                // spiral turns as t grows.
                c.drawArc(-11f, -13f, 11f, 9f, 200f + t * 90f, 260f, false, sharedPaint)
                c.drawArc(-6f, -8f, 6f, 4f, 20f + t * 90f, 250f, false, sharedPaint)
                disk(c, 0f, -2f, 3.5f, 0xFF112826.toInt())
                sharedPaint.style = Paint.Style.FILL; sharedPaint.color = 0x77FFFFFF
                c.drawOval(-11f, -15f, 1f, -9f, sharedPaint)
                c.restore()
            }
            '4' -> {
                // Rotation is about the marker centre. It applies only to the spikes, because it
                // is undone before the core disks are drawn.
                c.save(); c.translate(x, y); c.rotate(t * 40f)
                // Pass 0 strokes all eight spikes dark and pass 1 fills them light, so every
                // outline sits beneath every fill. Each spike is a triangle reaching from radius
                // 10 to 21, placed at 45° steps.
                for (pass in 0..1) for (i in 0..7) {
                    c.save(); c.rotate(i * 45f)
                    path.reset(); path.moveTo(-5f, -10f); path.lineTo(0f, -21f); path.lineTo(5f, -10f); path.close()
                    sharedPaint.style = if (pass == 0) Paint.Style.STROKE else Paint.Style.FILL
                    if (pass == 0) { sharedPaint.strokeWidth = 5f; sharedPaint.strokeJoin = Paint.Join.ROUND; sharedPaint.color = 0xFF112826.toInt() }
                    else sharedPaint.color = 0xFFD8DFE0.toInt()
                    c.drawPath(path, sharedPaint); c.restore()
                }
                c.restore()
                // Drawn after the restore, so the core is unrotated and uses absolute x and y.
                disk(c, x, y, 15.5f, 0xFF112826.toInt())
                disk(c, x, y, 12.5f, 0xFF9C1D2C.toInt())
                disk(c, x, y - 1.5f, 11f, 0xFFE5384A.toInt())
                sharedPaint.style = Paint.Style.FILL; sharedPaint.color = 0x88FFFFFF.toInt()
                c.drawCircle(x - 4.5f, y - 5.5f, 3.4f, sharedPaint)
            }
            's' -> {
                disk(c, x, y + 3, 27f, Ink.alpha(0xFF112826.toInt(), 0.25f))
                disk(c, x, y, 27f, 0xFF112826.toInt())
                disk(c, x, y, 23.5f, 0xFF0E5049.toInt())
                disk(c, x, y - 2, 22f, 0xFF5CC9B5.toInt())
                ring(c, x, y - 2, 16f, Ink.alpha(0xFFFFFFFF.toInt(), 0.55f), 2.5f)
                // A right-pointing triangle, first stroked dark at width 5 and then filled white,
                // so the outline shows 2.5 px around the fill.
                path.reset(); path.moveTo(x - 7, y - 12); path.lineTo(x + 11, y - 2); path.lineTo(x - 7, y + 8); path.close()
                sharedPaint.style = Paint.Style.STROKE; sharedPaint.strokeWidth = 5f; sharedPaint.strokeJoin = Paint.Join.ROUND
                sharedPaint.color = 0xFF112826.toInt(); c.drawPath(path, sharedPaint)
                sharedPaint.style = Paint.Style.FILL; sharedPaint.color = 0xFFFFFFFF.toInt(); c.drawPath(path, sharedPaint)
            }
        }
    }

    /**
     * Paints the board, walls and markers of [course]; the walls take their
     * colours from [th].
     */
    fun terrain(c: Canvas, course: Course, th: Theme = Themes.of(course)) {
        // World size sets only the outer frame. Grid cells are 80 px, offset by an 8 px board
        // margin, so cell (x, y) starts at (8+80x, 8+80y).
        val W = course.worldWidth; val H = course.worldHeight
        val board = Course.BORDER.toFloat(); val cell = Course.CELL.toFloat()
        c.drawColor(0xFF112826.toInt())
        // drop shadow + border
        rect(c, th.wallDark, 2f, 2f, W - 2f, H - 2f, 10f)
        // The wall layer stops 5 px above the wallDark layer's bottom, leaving a darker band along
        // the foot of the frame.
        rect(c, th.wall, 2f, 2f, W - 2f, H - 7f, 10f)
        val bb = 3.5f
        rect(c, 0xFF112826.toInt(), board - bb, board - bb, W - board + bb, H - board + bb, 6f)
        rect(c, 0xFFF6E6C2.toInt(), board, board, W - board, H - board)

        // checker + notches
        for (y in 0 until course.height) for (x in 0 until course.width) if (!blocked(course, x, y)) {
            val cx = board + x * cell; val cy = board + y * cell
            if ((x + y) % 2 == 1) rect(c, 0xFFF0DDB4.toInt(), cx, cy, cx + cell, cy + cell)
            val nr = cell / 2f
            rect(c, 0x14000000, cx + nr - 2.5f, cy + nr - 2.5f, cx + nr + 2.5f, cy + nr + 2.5f, 2.5f)
        }
        // seams
        for (y in 0 until course.height) for (x in 0 until course.width) if (blocked(course, x, y)) {
            val cx = board + x * cell; val cy = board + y * cell
            // The neighbour lookup runs before the bounds test, but && makes no seam past the last
            // row or column. The shadow falls 13 px onto open floor below (shifted 3 px right), or
            // 7 px to the right (shifted 6 px down).
            if (!blocked(course, x, y + 1) && y + 1 < course.height)
                rect(c, 0x2A0B2422, cx + 3, cy + cell, cx + cell + 3, cy + cell + 13f)
            if (!blocked(course, x + 1, y) && x + 1 < course.width)
                rect(c, 0x1A0B2422, cx + cell, cy + 6, cx + cell + 7, cy + cell + 6)
        }
        // foundation
        for (y in 0 until course.height) for (x in 0 until course.width) if (blocked(course, x, y)) {
            val cx = board + x * cell; val cy = board + y * cell
            rect(c, 0xFF112826.toInt(), cx - bb, cy - bb, cx + cell + bb, cy + cell + bb, 9f)
        }
        // side walls
        val sb = 12f
        for (y in 0 until course.height) for (x in 0 until course.width) if (blocked(course, x, y)) {
            // wallDark fills the whole block span. The face drawn in the next pass leaves it
            // visible only where that face is shortened.
            val s = span(board, cell, course, x, y)
            rect(c, th.wallDark, s.left, s.top, s.right, s.bottom)
        }
        // main face
        for (y in 0 until course.height) for (x in 0 until course.width) if (blocked(course, x, y)) {
            val s = span(board, cell, course, x, y)
            // When the cell below is open, the face stops 12 px short, exposing a wallDark strip
            // as the block's front side.
            val faceBottom = if (y + 1 < course.height && !blocked(course, x, y + 1)) s.bottom - sb else s.bottom
            rect(c, th.wall, s.left, s.top, s.right, faceBottom)
        }
        // top caps & left caps
        for (y in 0 until course.height) for (x in 0 until course.width) if (blocked(course, x, y)) {
            val cx = board + x * cell; val cy = board + y * cell
            // Highlights are drawn only on edges facing an open cell above or to the left; row 0
            // and column 0 never get caps.
            val capUp = y > 0 && !blocked(course, x, y - 1)
            val capLeft = x > 0 && !blocked(course, x - 1, y)
            val bot = cy + cell - if (y + 1 < course.height && !blocked(course, x, y + 1)) sb else 0f
            // The top cap is a 5 px strip at cy+4..cy+9. It starts 5 px in when a left cap meets
            // it and ends 5 px short when the cell to the right is open.
            if (capUp) rect(c, th.wallLight, cx + if (capLeft) 5f else 0f, cy + 4, cx + cell - if (x + 1 < course.width && !blocked(course, x + 1, y)) 5f else 0f, cy + 9)
            if (capLeft) rect(c, th.wallLight, cx + 4, cy + if (capUp) 5f else 0f, cx + 9, bot - if (y + 1 < course.height && !blocked(course, x, y + 1)) 5f else 0f)
            if (capUp && capLeft) { sharedPaint.style = Paint.Style.FILL; sharedPaint.color = 0xAAFFFFFF.toInt(); c.drawCircle(cx + 15f, cy + 15f, 4f, sharedPaint) }
            if (y + 1 < course.height && !blocked(course, x, y + 1))
                // A 3 px dark line just under the shortened face, on top of the exposed side
                // strip.
                rect(c, Ink.alpha(0xFF000000.toInt(), 0.12f), cx, bot, cx + cell, bot + 3f)
        }
        // shine
        rect(c, Ink.alpha(0xFFFFFFFF.toInt(), 0.28f), 10f, 3.5f, W - 10f, 6f, 2f)
        // markers
        for (y in 0 until course.height) for (x in 0 until course.width)
            // Only '2' cells get markers here; '3' and '4' are never drawn by terrain. Start and
            // goal are drawn last, on top, whatever their cells contain.
            if (course.cell(x, y) == '2') mark(c, Course.center(x), Course.center(y), '2')
        mark(c, Course.center(course.startX), Course.center(course.startY), 's')
        mark(c, Course.center(course.goalX), Course.center(course.goalY), 'g')
    }

    /**
     * Only the character '1' counts as wall.
     */
    private fun blocked(course: Course, x: Int, y: Int) = course.cell(x, y) == '1'

    /**
     * Each side is pushed 1 px toward a blocked, in-bounds neighbour, so adjacent blocks overlap
     * instead of just touching. For example, x=2 with a wall on its left gives left = 8+160-1 =
     * 167.
     */
    private fun span(board: Float, cell: Float, course: Course, x: Int, y: Int): RectF {
        val cx = board + x * cell; val cy = board + y * cell
        val l = cx - if (blocked(course, x - 1, y) && x > 0) 1f else 0f
        val t = cy - if (blocked(course, x, y - 1) && y > 0) 1f else 0f
        val r = cx + cell + if (blocked(course, x + 1, y) && x + 1 < course.width) 1f else 0f
        val b = cy + cell + if (blocked(course, x, y + 1) && y + 1 < course.height) 1f else 0f
        return RectF(l, t, r, b)
    }

    /**
     * Draws the rotor centred at (x, y), turned by [a] radians, with [r] as its
     * half-length, dressed in [style]. [flash] blends it toward white; a [hit]
     * rotor flashes at least 0.55.
     */
    fun rotor(c: Canvas, x: Float, y: Float, a: Float, r: Float,
              hit: Boolean = false, flash: Float = 0f, scale: Float = 1f,
              style: RotorStyle = stock) {
        // a is in radians and is converted to degrees for Canvas.rotate. The scale comes after the
        // rotate, so it acts along the rotor's own axes.
        c.save(); c.translate(x, y); c.rotate(a * 180f / Math.PI.toFloat()); c.scale(scale, scale)
        val body = style.body
        val hub = style.hub
        // CLASSIC uses a fixed shadow colour. Other finishes mix their body colour 42% toward the
        // dark ink.
        val bodyShadow = if (body == Finish.CLASSIC) 0xFFA8331C.toInt() else Ink.mix(body.color, 0xFF112826.toInt(), 0.42f)
        // The body is 17 px wide and 2r long. A corner radius of w/2 rounds it into a capsule.
        val w = 17f; val h = r * 2f
        // A hit raises the flash to at least 0.55: hit with flash 0.2 gives 0.55, and flash 0.8
        // stays 0.8.
        val flashAdd = if (hit) maxOf(flash, 0.55f) else flash
        rect(c, Ink.alpha(0xFF112826.toInt(), 0.28f), -w / 2 + 3, -h / 2 + 5, w / 2 + 3, h / 2 + 5, w / 2f)
        rect(c, 0xFF112826.toInt(), -w / 2 - 3.2f, -h / 2 - 3.2f, w / 2 + 3.2f, h / 2 + 3.2f, w / 2 + 3.2f)
        rect(c, Ink.mix(bodyShadow, 0xFFFFFFFF.toInt(), flashAdd), -w / 2, -h / 2, w / 2, h / 2, w / 2f)
        // The lit body stops 4 px short on the right and 2 px at the bottom, so a strip of the
        // shadow shade shows along those edges.
        rect(c, Ink.mix(body.color, 0xFFFFFFFF.toInt(), flashAdd), -w / 2, -h / 2, w / 2 - 4f, h / 2 - 2f, w / 2f)
        rect(c, Ink.mix(body.accent, 0xFFFFFFFF.toInt(), flashAdd), -w / 2 + 2.5f, -h / 2 + 6f, -w / 2 + 6f, h / 2 - 8f, 2f)
        // blades — each finish dresses its own, the classic shell stays plain
        if (body != Finish.CLASSIC) for (side in 0 until 2) {
            // The same decoration is drawn for each half, with the second half turned 180°. The
            // restore at the end of the loop also undoes WASP's skew.
            c.save(); if (side == 1) c.rotate(180f)
            when (body) {
                Finish.TIDE -> {
                    rect(c, 0xFFFFF6E3.toInt(), -2f, 10f, 1f, h / 2 - 8f, 1f)
                    rect(c, 0xFF0E5049.toInt(), 2f, 10f, 4f, h / 2 - 8f, 1f)
                }
                Finish.WASP -> {
                    c.skew(0f, -0.38f)
                    for (bar in 0 until 2) rect(c, 0xFF112826.toInt(), -w / 2, 12f + bar * 8, w / 2, bar * 8 + 16f, 0f)
                }
                Finish.VIOLET -> { disk(c, 2f, 16f, 2.4f, body.accent); disk(c, -2f, 21f, 1.7f, 0xFFFFF6E3.toInt()); disk(c, 3f, 25f, 1.2f, 0xFFFFF6E3.toInt()) }
                else -> {}
            }
            c.restore()
        }
        // tyres
        for (side in 0 until 2) {
            // Tyres sit 7.5 px in from each end of the body.
            val ty = if (side == 0) -h / 2 + 7.5f else h / 2 - 7.5f
            disk(c, 0f, ty, 7.2f, 0xFF112826.toInt()); disk(c, 0f, ty, 5f, hub.accent)
            disk(c, -0.8f, ty - 0.8f, 4f, hub.color); disk(c, -2f, ty - 2f, 1.4f, 0xDDFFFFFF.toInt())
        }
        // cap
        disk(c, 0f, 0f, 13.5f, 0xFF112826.toInt()); disk(c, 0f, 0f, 11f, hub.accent)
        disk(c, -0.7f, -0.9f, 9.6f, hub.color)
        ring(c, 0f, 0f, 6.4f, hub.accent, 1.6f)
        disk(c, 0f, 0f, 3.2f, 0xFF112826.toInt()); disk(c, -3.6f, -4f, 2.2f, 0xDDFFFFFF.toInt())
        when (hub) {
            Finish.CHROME -> { rect(c, 0xFF112826.toInt(), -6f, -1.3f, 6f, 1.3f, 1f); rect(c, 0xFF112826.toInt(), -1.3f, -6f, 1.3f, 6f, 1f) }
            Finish.STAR -> { disk(c, 0f, 0f, 8f, hub.accent); Glyphs.draw(c, "star", 0f, 0f, 16f, 0xFFFFF6E3.toInt()) }
            // Three 120° turns add up to 360°, so each dot lands a third of a turn apart. The
            // final restore undoes the remaining transforms.
            Finish.REACTOR -> { disk(c, 0f, 0f, 7f, 0xFF112826.toInt()); for (k in 0..2) { disk(c, 0f, -4f, 1.9f, hub.color); c.rotate(120f) } }
            else -> {}
        }
        c.restore()
    }
}
