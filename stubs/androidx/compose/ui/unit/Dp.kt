/*
 * Stand-in for Compose's Dp (no registry here serves Compose for Android): density-independent
 * lengths, turned into pixels for a view's display.
 */
package androidx.compose.ui.unit

import android.view.View

class Dp(val value: Float) {
    fun toPx(view: View) = (value * view.resources.displayMetrics.density + .5f).toInt()
}

val Int.dp: Dp get() = Dp(toFloat())
