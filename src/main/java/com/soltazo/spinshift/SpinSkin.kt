/*
 * Draws the drawer's portrait, buttons and corner control from SpinShift's own Android views
 * hosted in Compose through AndroidView, plus one Compose text field for input. Each view is built
 * in a remembered factory whose keys are the arguments that shape its construction. Click lambdas
 * are read through rememberUpdatedState, so the newest callback runs without rebuilding the view.
 * The object keeps no state beyond its three colours, and the caller supplies every value.
 */
package com.soltazo.spinshift

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import co.soltazo.id.Player
import co.soltazo.id.compose.DrawerSkin
import co.soltazo.id.compose.Mark

/** Drawer skin built from SpinShift's own native views. */
object SpinSkin : DrawerSkin {
    /**
     * Of the three colours, only accent is read here, as the xp text colour.
     */
    override val paper = Color(0xFFFFF6E0)
    override val ink = Color(0xFF1D3532)
    override val accent = Color(0xFF1F8A7F)

    @Composable
    override fun Portrait(player: Player, level: String, xp: String, progress: Float) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        ) {
            // Progress dial, keyed on progress so a change rebuilds the view.
            key(progress) {
                // A factory runs only when its view is created, so key discards the old dial and
                // remember supplies a factory holding the new value; a progress change from 0.4 to
                // 0.5 builds a fresh RaceDial.
                AndroidView(
                    factory = remember(progress) { { ctx -> RaceDial(ctx, progress) } },
                    modifier = Modifier.size(76.dp),
                )
            }
            Spacer(Modifier.width(12.dp))
            // Display name, falling back to the tag when blank, above level and xp.
            Column(Modifier.weight(1f)) {
                // The guest check comes first, so a guest with a display name set still shows
                // Guest, while a non-guest whose name is only spaces shows the tag.
                Text(
                    when {
                        player.isGuest -> "Guest"
                        player.displayName.isBlank() -> player.tag
                        else -> player.displayName
                    },
                    style = MaterialTheme.typography.titleLarge,
                )
                // Level and xp are shown exactly as the caller formatted them.
                Text(level)
                Text(xp, color = accent)
            }
        }
    }

    /**
     * update runs on each recomposition, so the text, the enabled state and the 0.55 dimmed alpha
     * follow the arguments without a rebuild. The flag passed to action is true only for
     * Mark.CONFIRM and Mark.LINK.
     */
    @Composable
    override fun Button(label: String, mark: Mark, enabled: Boolean, onClick: () -> Unit) {
        val click by rememberUpdatedState(onClick)
        // Keyed on mark so a change of emphasis rebuilds the view; the label is set by update and
        // the click goes through updated state, so neither rebuilds it.
        key(mark) {
            AndroidView(
                factory = remember(label, mark) {
                    { ctx ->
                        ctx.action(label, mark == Mark.CONFIRM || mark == Mark.LINK) { click() }.apply {
                            // These settings are applied once, when the view is created.
                            textSize = 17f
                            maxLines = 3
                            minimumHeight = ctx.dp(56)
                        }
                    }
                },
                update = { btn: Candy ->
                    btn.text = label
                    btn.isEnabled = enabled
                    btn.alpha = if (enabled) 1f else 0.55f
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            )
        }
    }

    @Composable
    override fun Corner(close: Boolean, label: String, onClick: () -> Unit) {
        val click by rememberUpdatedState(onClick)
        // Keyed on close so switching between back and home rebuilds the view.
        key(close) {
            AndroidView(
                factory = remember(close, label) {
                    { ctx ->
                        val glyph = if (close) "home" else "back"
                        // A close value of true shows the home glyph, and false shows the back
                        // glyph.
                        ctx.roundButton(glyph, description = label) { click() }
                    }
                },
                modifier = Modifier.size(48.dp),
            )
        }
    }

    @Composable
    override fun Input(value: String, label: String, change: (String) -> Unit) {
        // The field shows only value, so typed text appears only once the caller passes the new
        // string from change back in.
        OutlinedTextField(
            value = value, onValueChange = change,
            label = { Text(label) }, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
