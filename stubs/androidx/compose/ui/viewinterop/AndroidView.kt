/*
 * Stand-in for Compose's AndroidView (no registry here serves Compose for Android): the factory's
 * view is added to the composition, then update runs on it.
 */
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.ui.Modifier

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val view = factory(Composition.parent.context)
    Composition.add(view) { modifier.applyTo(view, it) }
    update(view)
}
