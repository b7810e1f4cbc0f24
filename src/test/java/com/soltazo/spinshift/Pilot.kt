package com.soltazo.spinshift

import java.io.ByteArrayOutputStream
import kotlin.math.abs

/** Test helper: steers a rotor from cell centre to cell centre along the safest route to the goal. */
class Pilot(course: Course) {
    val path = route(course)
    /** Index of the path cell being steered to. */
    var target = 1

    /** The next input byte for [e]; an axis is corrected before moving along the other. */
    fun next(e: Engine): Int {
        while (true) {
            val (cx, cy) = path[minOf(target, path.lastIndex)]
            val ex = Course.center(cx) - e.x; val ey = Course.center(cy) - e.y
            if (abs(ex) < .75f && abs(ey) < .75f && target < path.lastIndex) { target++; continue }
            val alongX = cx != path[target - 1].first
            val fix = if (alongX) ey else ex
            val (dist, dir) = if (abs(fix) >= .75f) abs(fix) to (if (alongX) (if (fix > 0) 8 else 24) else (if (fix > 0) 0 else 16))
                else if (alongX) abs(ex) to (if (ex > 0) 0 else 16) else abs(ey) to (if (ey > 0) 8 else 24)
            return RaceInput.of(dir, if (dist >= 1.5f) 2 else if (dist >= .75f) 1 else 0, false)
        }
    }

    companion object {
        /** Cheapest route by cell, avoiding pistons and springs where it can. */
        fun route(c: Course): List<Pair<Int, Int>> {
            val cost = IntArray(c.width * c.height) { Int.MAX_VALUE }
            val from = IntArray(cost.size) { -1 }
            val start = c.startY * c.width + c.startX
            cost[start] = 0
            val open = java.util.PriorityQueue<Int>(compareBy { cost[it] })
            open.add(start)
            while (open.isNotEmpty()) {
                val p = open.poll()
                for ((dx, dy) in listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)) {
                    val x = p % c.width + dx; val y = p / c.width + dy
                    if (x !in 0 until c.width || y !in 0 until c.height || c.cell(x, y) == '1') continue
                    val k = y * c.width + x
                    val step = cost[p] + when (c.cell(x, y)) { '4' -> 1000; '3' -> 30; else -> 1 }
                    if (step < cost[k]) { cost[k] = step; from[k] = p; open.add(k) }
                }
            }
            val goal = c.goalY * c.width + c.goalX
            return generateSequence(goal) { from[it].takeIf { f -> f >= 0 } }.map { it % c.width to it / c.width }.toList().reversed()
        }

        /** Input bytes that drive the route until the race ends. */
        fun drive(c: Course, limit: Int = 20_000): ByteArray {
            val pilot = Pilot(c)
            val e = Engine(c)
            val out = ByteArrayOutputStream()
            while (e.status == EngineStatus.PLAYING && out.size() < limit) {
                val v = pilot.next(e)
                out.write(v)
                e.step(RaceInput.dx(v), RaceInput.dy(v), false)
            }
            return out.toByteArray()
        }
    }
}
