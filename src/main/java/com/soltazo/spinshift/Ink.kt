/*
 * Holds the fixed ARGB colours that the art code paints with, plus two helpers that derive new
 * colours from them. mix blends two colours channel by channel, and alpha keeps a colour's RGB and
 * swaps in a new opacity. Several names share a value, such as amber and gold, or wall and teal.
 */
package com.soltazo.spinshift

import android.graphics.Color

/** Shared colour palette and colour helpers used by the art. */
object Ink {
    /**
     * Each literal is written as a Long because 0xFF… is above Int.MAX_VALUE, and toInt keeps the
     * same 32 bits, so a colour with full opacity becomes a negative Int.
     */
    const val amber = 0xFFFFC531.toInt()
    const val bg = 0xFFF7EBCF.toInt()
    const val brass = 0xFFF5CF72.toInt()
    const val brassDark = 0xFFB98431.toInt()
    const val danger = 0xFFE5384A.toInt()
    const val dangerDark = 0xFF9C1D2C.toInt()
    const val faded = 0xFF667A74.toInt()
    const val floor = 0xFFF6E6C2.toInt()
    const val floorAlt = 0xFFF0DDB4.toInt()
    const val glow = 0xFF2FA391.toInt()
    const val gold = 0xFFFFC531.toInt()
    const val goldDark = 0xFFC98A0B.toInt()
    const val green = 0xFF4FC461.toInt()
    const val greenDark = 0xFF23803A.toInt()
    const val ink = 0xFF112826.toInt()
    const val light = 0xFFFFF6E3.toInt()
    const val lightFaded = 0xFFA7D3C9.toInt()
    const val line = 0xFFE0CFA6.toInt()
    const val nightBottom = 0xFF072A2B.toInt()
    const val nightTop = 0xFF13605A.toInt()
    const val onAction = 0xFFFFF6E3.toInt()
    const val panel = 0xFFFFF6E0.toInt()
    const val panelShade = 0xFFE2CD9F.toInt()
    const val paper = 0xFF1D3532.toInt()
    const val red = 0xFFF0592F.toInt()
    const val redDark = 0xFFA8331C.toInt()
    const val redLight = 0xFFFF9466.toInt()
    const val teal = 0xFF1F8A7F.toInt()
    const val tealDark = 0xFF0E5049.toInt()
    const val tealLight = 0xFF5CC9B5.toInt()
    const val wall = 0xFF1F8A7F.toInt()
    const val wallEdge = 0xFF0E5049.toInt()
    const val wallLight = 0xFF5CC9B5.toInt()

    /** Linear blend of each ARGB channel from [a] to [b]; [t] is clamped to 0..1. */
    fun mix(a: Int, b: Int, t: Float): Int {
        // Clamping keeps every channel within 0..255; t = 0.5 between red 0 and 255 gives 127,
        // since toInt truncates 127.5.
        val f = t.coerceIn(0f, 1f)
        return Color.argb(
            (Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * f).toInt(),
            (Color.red(a) + (Color.red(b) - Color.red(a)) * f).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * f).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f).toInt())
    }

    /** [c] with its alpha replaced by [a] (clamped to 0..1). */
    fun alpha(c: Int, a: Float) = (c and 0x00FFFFFF) or ((a.coerceIn(0f, 1f) * 255).toInt() shl 24)
}
