/*
 * Wraps StrictMath so sine, cosine and hypot give bit-identical results on every JVM.
 */
package com.soltazo.spinshift

internal fun ssin(a: Float): Float = StrictMath.sin(a.toDouble()).toFloat()
internal fun scos(a: Float): Float = StrictMath.cos(a.toDouble()).toFloat()
internal fun shypot(a: Float, b: Float): Float = StrictMath.hypot(a.toDouble(), b.toDouble()).toFloat()
