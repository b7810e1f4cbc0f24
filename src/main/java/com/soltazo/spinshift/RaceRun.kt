/*
 * Bundles course, author and input bytes; GhostRace replays them only when result is first read.
 */
package com.soltazo.spinshift

/** A recorded run on a course; its result is replayed lazily. */
class RaceRun(course: Course, by: String, inputs: ByteArray) {
    val course = course
    val by = by
    val inputs = inputs
    val result by lazy { GhostRace.replay(course, inputs) }
}
