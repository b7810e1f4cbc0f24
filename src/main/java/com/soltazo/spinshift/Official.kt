/*
 * Validates a shared race by hashing the course key and replaying every input byte through a fresh
 * Engine, then returns the bytes as a run credited to "Friend".
 */
package com.soltazo.spinshift

import java.security.MessageDigest

object Official {
    // SHA-256 of the course key, as lowercase hex.
    fun digest(c: Course): String {
        val bytes = GhostRace.key(c).toByteArray(Charsets.UTF_8)
        return MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
    }

    // Replays the inputs on the course and returns them as a run. Throws if the revision or digest
    // does not match this course, the input is too long or malformed, or a non-empty run is still
    // playing before it reaches the tick limit.
    fun verify(course: Course, rev: Long, digest: String, bytes: ByteArray): RaceRun {
        // Revision 1 is the only one accepted, and a digest from any other course key fails.
        require(rev == 1L && digest == digest(course))
        // Each byte is read unsigned, 0 to 255, before RaceInput checks it.
        require(bytes.size <= GhostRace.MAX_FRAMES && bytes.all { RaceInput.valid(it.toInt() and 0xff) })
        val e = Engine(course)
        for (byte in bytes) {
            // An input that arrives after the race has stopped playing throws
            // IllegalStateException.
            check(e.status == EngineStatus.PLAYING)
            val v = byte.toInt() and 0xff
            e.step(RaceInput.dx(v), RaceInput.dy(v), RaceInput.boost(v))
        }
        // For example, 500 bytes that leave the engine still playing are rejected, while exactly
        // 18000 bytes pass.
        require(bytes.isEmpty() || e.status != EngineStatus.PLAYING || bytes.size == GhostRace.MAX_FRAMES)
        return RaceRun(course, "Friend", bytes)
    }
}
