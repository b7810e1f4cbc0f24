/*
 * Stand-in for Compose's foundation layouts (no registry here serves Compose for Android): Row and
 * Column compose into horizontal and vertical LinearLayouts, Spacer into an empty view, and the
 * modifiers set widths, heights, weights and padding.
 */
package androidx.compose.foundation.layout

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

interface RowScope {
    fun Modifier.weight(weight: Float): Modifier = then { _, p -> p.width = 0; p.weight = weight }
}

interface ColumnScope

@Composable
fun Row(modifier: Modifier = Modifier, verticalAlignment: Alignment.Vertical = Alignment.Top, content: @Composable RowScope.() -> Unit) =
    layout(LinearLayout.HORIZONTAL, verticalAlignment.gravity, modifier) { object : RowScope {}.content() }

/**
 * This Column takes no arrangement or horizontal alignment, unlike Compose's Column.
 */
@Composable
fun Column(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    layout(LinearLayout.VERTICAL, 0, modifier) { object : ColumnScope {}.content() }

private fun layout(orientation: Int, gravity: Int, modifier: Modifier, content: () -> Unit) {
    val box = LinearLayout(Composition.parent.context).also { it.orientation = orientation; it.gravity = gravity }
    Composition.add(box) { modifier.applyTo(box, it) }
    Composition.into(box, content)
}

@Composable
fun Spacer(modifier: Modifier) {
    val view = View(Composition.parent.context)
    Composition.add(view) { modifier.applyTo(view, it) }
}

fun Modifier.fillMaxWidth() = then { _, p -> p.width = ViewGroup.LayoutParams.MATCH_PARENT }
fun Modifier.size(size: Dp) = then { v, p -> p.width = size.toPx(v); p.height = size.toPx(v) }
fun Modifier.width(width: Dp) = then { v, p -> p.width = width.toPx(v) }
/**
 * Only a minimum height is set here; Compose's heightIn also accepts a max, which this stub lacks.
 */
fun Modifier.heightIn(min: Dp) = then { v, _ -> v.minimumHeight = min.toPx(v) }
fun Modifier.padding(vertical: Dp) = then { v, _ -> v.setPadding(v.paddingLeft, vertical.toPx(v), v.paddingRight, vertical.toPx(v)) }
