/*
 * Stand-in for Compose UI's Modifier and Alignment (no registry here serves Compose for Android):
 * a Modifier is a chain of steps applied to the layout parameters and padding of the view that a
 * composable adds.
 */
package androidx.compose.ui

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

interface Modifier {
    val steps: List<(View, LinearLayout.LayoutParams) -> Unit>

    fun then(step: (View, LinearLayout.LayoutParams) -> Unit): Modifier = Chain(steps + step)

    /** Applies the chain to [view] about to be added with [params]. */
    fun applyTo(view: View, params: LinearLayout.LayoutParams) = steps.forEach { it(view, params) }

    companion object : Modifier { override val steps = emptyList<(View, LinearLayout.LayoutParams) -> Unit>() }
}

private class Chain(override val steps: List<(View, LinearLayout.LayoutParams) -> Unit>) : Modifier

object Alignment {
    class Vertical(val gravity: Int)
    val Top = Vertical(Gravity.TOP)
    val CenterVertically = Vertical(Gravity.CENTER_VERTICAL)
}
