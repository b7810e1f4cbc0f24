/*
 * Stand-in for Compose's ComposeView and LocalContext (no registry here serves Compose for
 * Android): a vertical layout that builds its content's views at once on each setContent, with
 * LocalContext provided as its context.
 */
package androidx.compose.ui.platform

import android.content.Context
import android.widget.LinearLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext is read outside a composition") }

class ComposeView(context: Context) : LinearLayout(context) {
    init { orientation = VERTICAL }

    fun setContent(content: @Composable () -> Unit) {
        removeAllViews()
        Composition.into(this) { CompositionLocalProvider(LocalContext provides context, content = content) }
    }
}
