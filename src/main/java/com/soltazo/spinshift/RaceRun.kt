/*
 * Bundles course, author and input bytes; GhostRace replays them only when result is first read.
 */
package com.soltazo.spinshift

/** A recorded run on a course; its result is replayed lazily. */
class RaceRun(val course: Course, val by: String, val inputs: ByteArray) {
    val result by lazy { GhostRace.replay(course, inputs) }
}
