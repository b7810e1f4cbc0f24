/*
 * Pure easing curves and an integer hash for scene animation.
 */
package com.soltazo.spinshift

// ─── Shared scene math ────────────────────────────────────────────────────────
// Pure easing and noise helpers.

/** Quick pop-in, slight overshoot, then settle (a gentle back-ease-out). */
internal fun easeOutBack(t: Float, s: Float = 1.70158f): Float {
    val u = t.coerceIn(0f, 1f) - 1f
    // At t=0, u=-1 gives 0; at t=1, u=0 gives 1; between them the curve rises past 1 before
    // settling.
    return u * u * ((s + 1f) * u + s) + 1f
}

/** Cubic ease-out: snappy at first, velocity bleeding away as progress → 1. */
internal fun easeOut(t: Float): Float {
    val c = 1f - t.coerceIn(0f, 1f)
    return 1f - c * c * c
}

/** Stateless integer hash → a stable pseudo-random value in [0, 1]. */
internal fun hash(i: Int): Float {
    var n = i * 374761393 + 668265263
    n = (n xor (n ushr 13)) * 1274126177
    n = n xor (n ushr 16)
    // Keeping the low 16 bits and dividing by 65535 maps the hash to 0..1.
    return (n and 0xFFFF) / 65535f
}
