/*
 * Steps one run of a spinning arm across a grid course, one frame per step call. Each frame clamps
 * input, moves the body, decays any push, turns the arm, reads the zone under the center, then
 * tests points along the arm against wall cells and hazards. Contact undoes the input move, can
 * cost health and clock time, and pushes and counter-spins the arm. The constructor and restart
 * reset all state and rebuild the hazards from the course's '3' and '4' cells.
 */
package com.soltazo.spinshift

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class Engine(val course: Course) {
    companion object {
        const val HZ = 60
        const val MAX_HEALTH = 3
        const val DAMAGE_PENALTY = 180
        const val NORMAL_SPEED = 1.5f
        const val BOOST_SPEED = 3.0f
        /**
         * Angle units per turn; SPIN at 182 per frame is about one degree, so a full turn takes
         * about 360 frames.
         */
        private const val TURN = 65536
        private const val RECOVERY = 91
        private const val SPIN = 182
        private const val BUMP_SPIN = 1024
    }

    var x = 0f; private set
    var y = 0f; private set
    var angle = 0f; private set
    private var angleRaw = 0
    private var defaultRate = SPIN
    private var rate = SPIN
    var ticks = 0; private set
    var bumps = 0; private set
    var health = MAX_HEALTH; private set
    var frame = 0; private set
    var status = EngineStatus.PLAYING; private set
    private var lastZone = 's'
    var rotationReversals = 0; private set
    var contacts = 0; private set
    var healVisits = 0; private set
    var started = false; private set
    var invulnerability = 0; private set
    private var impulseX = 0f
    private var impulseY = 0f
    private var springCooldown = 0
    private val hazardList = ArrayList<Hazard>()
    val hazards: List<Hazard> get() = hazardList
    /**
     * Ids spin-001 to spin-036 give 0 to 35; any other id gives null.
     */
    private val campaignIndex = Regex("^spin-(\\d{3})$").matchEntire(course.id)?.groupValues?.get(1)?.toInt()?.minus(1)?.takeIf { it in 0..35 }
    val radius: Float = if (campaignIndex != null) 37f else 31f
    // Sample points along the spinner's arm, from the center out to both tips
    private val offsets = buildList {
        add(0)
        var d = 4
        // Radius 31 gives 0, ±4 to ±28 and ±31, so 17 samples.
        while (d < radius.toInt()) { add(-d); add(d); d += 4 }
        add(-radius.toInt()); add(radius.toInt())
    }

    init {
        require(course.valid()) { "Invalid course" }
        x = Course.center(course.startX); y = Course.center(course.startY); restart()
    }

    fun practiceShield() {
        // 600 frames, granted only before the first step.
        if (frame == 0 && status == EngineStatus.PLAYING) invulnerability = 600
    }

    fun restart() {
        x = Course.center(course.startX); y = Course.center(course.startY); angle = 0f
        angleRaw = 0; defaultRate = SPIN; rate = SPIN; ticks = 0; bumps = 0
        health = MAX_HEALTH; frame = 0; status = EngineStatus.PLAYING; rotationReversals = 0
        contacts = 0; healVisits = 0; started = false; invulnerability = 0
        impulseX = 0f; impulseY = 0f; springCooldown = 0
        lastZone = 's'
        hazardList.clear()
        for (cy in 0 until course.height) for (cx in 0 until course.width) {
            val type = when (course.cell(cx, cy)) { '3' -> HazardType.SPRING; '4' -> HazardType.PISTON; else -> null }
            if (type != null) hazardList += Hazard(type, Course.center(cx), Course.center(cy), hazardList.size * 19 + (campaignIndex ?: 0) * 9)
        }
        updateHazards()
    }

    private fun updateHazards() {
        for (h in hazardList) {
            h.cooldown = (h.cooldown - 1).coerceAtLeast(0)
            h.y = if (h.type == HazardType.PISTON)
                // Pistons swing 13 units either side of baseY over a 240-frame cycle.
                h.baseY - ssin((frame + h.phase) % 240 / 240f * 2f * PI.toFloat()) * 13f else h.baseY
        }
    }

    /**
     * Cells are 80 units wide with an 8-unit offset, so x from 8 up to 88 is column 0.
     */
    private fun wall(px: Float, py: Float): Boolean = course.cell(floor((px - Course.BORDER) / Course.CELL).toInt(), floor((py - Course.BORDER) / Course.CELL).toInt()) == '1'

    // Only the 32x32 core around a cell's center counts as that cell's zone
    private fun zone(px: Float, py: Float): Char {
        val cx = floor((px - Course.BORDER) / Course.CELL).toInt(); val cy = floor((py - Course.BORDER) / Course.CELL).toInt()
        val ox = px - (Course.center(cx) - 16f); val oy = py - (Course.center(cy) - 16f)
        if (ox < 0 || ox >= 32 || oy < 0 || oy >= 32) return '0'
        return when { cx == course.startX && cy == course.startY -> 's'; cx == course.goalX && cy == course.goalY -> 'g'
            course.cell(cx, cy) == '2' -> 'h'; else -> '0' }
    }

    private fun impulse(dx: Float, dy: Float, strength: Float) {
        impulseX = dx * strength; impulseY = dy * strength
        x += impulseX; y += impulseY
    }

    fun step(dx: Float, dy: Float, boost: Boolean = false) {
        if (status != EngineStatus.PLAYING) return
        frame++; invulnerability = (invulnerability - 1).coerceAtLeast(0); springCooldown = (springCooldown - 1).coerceAtLeast(0); updateHazards()
        val inputX = if (dx.isFinite()) dx.coerceIn(-1f, 1f) else 0f
        val inputY = if (dy.isFinite()) dy.coerceIn(-1f, 1f) else 0f
        val len = shypot(inputX, inputY); val speed = if (boost) BOOST_SPEED else NORMAL_SPEED
        // Only input longer than 1 is normalized: (1,1) moves about 1.06 per axis at NORMAL_SPEED.
        val moveX = inputX / max(1f, len) * speed; val moveY = inputY / max(1f, len) * speed
        // The push keeps 75% per frame and is truncated to 1/65536 steps, so it reaches exactly 0.
        x += moveX; y += moveY; impulseX = (impulseX * .75f * 65536f).toInt() / 65536f; impulseY = (impulseY * .75f * 65536f).toInt() / 65536f; x += impulseX; y += impulseY
        // A bump to 1024 with a default of 182 recovers in 10 frames of 91.
        rate = if (rate < defaultRate) min(defaultRate, rate + RECOVERY) else max(defaultRate, rate - RECOVERY)
        // Adding TURN keeps the sum non-negative, since Kotlin % keeps the sign of its left side.
        angleRaw = (angleRaw + rate + TURN) % TURN
        angle = angleRaw / TURN.toFloat() * 2f * PI.toFloat()
        val z = zone(x, y); if (z != 's') started = true
        if (started) ticks = (ticks + 1).coerceAtMost(216_000)
        val safe = z == 's' || z == 'h'
        // Health refills on entering the start or a heal core, not for staying there.
        if (z != lastZone && safe) { health = MAX_HEALTH; if (z == 'h') healVisits++ }
        lastZone = z
        val sx = ssin(angle); val sy = -scos(angle)
        val sampleX = FloatArray(offsets.size) { floor(floor(x) + offsets[it] * sx) }
        val sampleY = FloatArray(offsets.size) { floor(floor(y) + offsets[it] * sy) }
        var wallHit = false; var centerHit = false; var minusHit = false; var plusHit = false
        for (i in offsets.indices) if (wall(sampleX[i], sampleY[i])) { wallHit = true; when { offsets[i] == 0 -> centerHit = true; offsets[i] < 0 -> minusHit = true; else -> plusHit = true } }
        var hazardHit = false
        for (h in hazardList) if (offsets.indices.any { shypot(sampleX[it] - h.x, sampleY[it] - h.y) < h.radius }) {
            if (h.type == HazardType.SPRING) {
                if (h.cooldown == 0 && springCooldown == 0) {
                    // Springs reverse the resting spin and never count as a hit; both cooldowns
                    // stop repeat triggers while the arm overlaps.
                    h.cooldown = 54; springCooldown = 26; defaultRate = -defaultRate; rate = if (defaultRate > 0) BUMP_SPIN else -BUMP_SPIN
                    // The distance is floored at 8 so a body at the spring center is not divided
                    // by zero.
                    val d = max(8f, shypot(x - h.x, y - h.y)); impulse((x - h.x) / d, (y - h.y) / d, 2.5f); rotationReversals++
                }
            } else hazardHit = true
        }
        if (wallHit || hazardHit) {
            // Only the input move is undone; the push already applied stays.
            contacts++; x -= moveX; y -= moveY
            // Damage skips safe zones and invulnerable frames; 180 frames is three seconds at HZ.
            if (invulnerability == 0 && !safe) { health = (health - 1).coerceAtLeast(0); bumps = (bumps + 1).coerceAtMost(99); ticks = (ticks + DAMAGE_PENALTY).coerceAtMost(216_000)
                invulnerability = 20
                // Losing skips the wall push and the win check.
                if (health == 0) { status = EngineStatus.LOST; return }
            }
            if (wallHit) {
                if (plusHit && !minusHit) impulse(-sx, -sy, 2f) else if (minusHit && !plusHit) impulse(sx, sy, 2f)
                // A center or two-sided hit pushes back against the input, only if there is input.
                if ((centerHit || minusHit && plusHit) && len > 0f) impulse(-inputX / max(1f, len), -inputY / max(1f, len), 4f)
                // defaultRate is untouched, so the spin later recovers its old direction.
                rate = if (rate > 0) -BUMP_SPIN else BUMP_SPIN
            }
        }
        // The goal wins only on a frame with no wall or piston contact.
        if (z == 'g' && !wallHit && !hazardHit) status = EngineStatus.WON
    }
}
