/*
 * The race screen's board: it creates an Engine for the course, steps it Engine.HZ times a second,
 * reads touch as a stick (a drag from where the finger went down; a second finger boosts) through
 * RaceInput.Stick, and records each step's input byte so the run can become a RaceRun. It draws
 * the terrain, the moving hazards, a ghost replayed beside the player and the rotor in the garage
 * style, plays the bump, spring, heal, win and loss sounds, and reports the end once.
 */
package com.soltazo.spinshift

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import java.io.ByteArrayOutputStream

@SuppressLint("ViewConstructor")
class RaceView(
    context: Context,
    val engine: Engine,
    private val ghost: RaceRun?,
    private val onFrame: (Engine) -> Unit,
    private val onEnd: (Engine, ByteArray) -> Unit,
) : View(context) {
    private val course = engine.course
    private val ghostEngine = ghost?.let { Engine(it.course) }
    private val style = Garage(context).style()
    private val map = Bitmap.createBitmap(course.worldWidth, course.worldHeight, Bitmap.Config.ARGB_8888)
        .also { LabyrinthArt.terrain(Canvas(it), course) }
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dst = RectF()
    private val inputs = ByteArrayOutputStream()
    private val stick = RaceInput.Stick()
    private var downX = 0f; private var downY = 0f; private var ax = 0f; private var ay = 0f; private var boost = false
    private var ended = false
    private val tick = object : Runnable {
        override fun run() { frame(); if (!ended) postDelayed(this, 1000L / Engine.HZ) }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); postDelayed(tick, 1000L / Engine.HZ) }
    override fun onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow() }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; ax = 0f; ay = 0f }
            MotionEvent.ACTION_MOVE -> {
                val reach = context.dp(48).toFloat()
                ax = ((e.x - downX) / reach).coerceIn(-1f, 1f); ay = ((e.y - downY) / reach).coerceIn(-1f, 1f)
            }
            MotionEvent.ACTION_POINTER_DOWN -> boost = true
            MotionEvent.ACTION_POINTER_UP -> boost = false
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { ax = 0f; ay = 0f; boost = false }
        }
        return true
    }

    /** One engine step with the current stick; the timer calls it Engine.HZ times a second. */
    fun frame() {
        if (ended) return
        val v = stick.quantize(ax, ay, boost)
        inputs.write(v)
        val contacts = engine.contacts; val reversals = engine.rotationReversals; val heals = engine.healVisits; val health = engine.health
        engine.step(RaceInput.dx(v), RaceInput.dy(v), RaceInput.boost(v))
        ghostEngine?.let { g -> ghost!!.inputs.getOrNull(engine.frame - 1)?.let { val b = it.toInt() and 255; g.step(RaceInput.dx(b), RaceInput.dy(b), RaceInput.boost(b)) } }
        when {
            engine.health < health -> Sfx.play(Sfx.HAZARD)
            engine.contacts > contacts -> Sfx.play(Sfx.BUMP)
        }
        if (engine.rotationReversals > reversals) Sfx.play(Sfx.SPRING)
        if (engine.healVisits > heals) Sfx.play(Sfx.HEAL)
        if (RaceInput.boost(v)) Sfx.play(Sfx.BOOST, .4f)
        onFrame(engine)
        invalidate()
        if (engine.status != EngineStatus.PLAYING) {
            ended = true
            Sfx.play(if (engine.status == EngineStatus.WON) Sfx.WIN else Sfx.LOSE)
            onEnd(engine, inputs.toByteArray())
        }
    }

    override fun onDraw(c: Canvas) {
        val scale = minOf(width.toFloat() / map.width, height.toFloat() / map.height)
        val x = (width - map.width * scale) / 2; val y = (height - map.height * scale) / 2
        dst.set(x, y, x + map.width * scale, y + map.height * scale)
        c.drawBitmap(map, null, dst, paint)
        c.save(); c.translate(x, y); c.scale(scale, scale)
        val t = engine.frame / Engine.HZ.toFloat()
        for (h in engine.hazards) LabyrinthArt.mark(c, h.x, h.y, if (h.type == HazardType.SPRING) '3' else '4', t)
        ghostEngine?.let { LabyrinthArt.rotor(c, it.x, it.y, it.angle, it.radius, flash = .6f) }
        LabyrinthArt.rotor(c, engine.x, engine.y, engine.angle, engine.radius, hit = engine.invulnerability > 0 && engine.bumps > 0, style = style)
        c.restore()
    }
}
