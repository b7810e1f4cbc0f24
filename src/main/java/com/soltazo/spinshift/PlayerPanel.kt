/*
 * Wraps the kit's player drawer in a MaterialTheme with SpinSkin colours and passes the drawer's
 * opener out to the caller. Composition runs from setContent through the theme into
 * PlayerDrawerHost, whose content reads LocalOpenPlayerDrawer and hands it to ready as a side
 * effect. The invites callback becomes the drawer's invite action, and the context's
 * reduced-motion setting is passed through as well.
 */
package com.soltazo.spinshift

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import co.soltazo.id.SoltazoIdKit
import co.soltazo.id.compose.DrawerPage
import co.soltazo.id.compose.LocalOpenPlayerDrawer
import co.soltazo.id.compose.PlayerDrawerHost

// Hosts the kit's player drawer in a ComposeView themed with the game's colours and display face.
// `ready` receives the drawer's opener once the drawer content is composing.
fun Context.panel(
    kit: SoltazoIdKit,
    ready: ((DrawerPage) -> Unit) -> Unit,
    invites: () -> Unit,
): ComposeView = ComposeView(this).apply {
    // Content is composed once the view is attached to a window.
    setContent {
        // Only the title styles take the brand face.
        val brand = FontFamily(Type.display(LocalContext.current))
        // The remaining styles keep Material's defaults because they come from a default
        // Typography.
        val base = Typography()
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = SpinSkin.accent,
                surface = SpinSkin.paper,
                onSurface = SpinSkin.ink,
            ),
            typography = Typography(
                titleLarge = base.titleLarge.copy(fontFamily = brand),
                titleMedium = base.titleMedium.copy(fontFamily = brand),
            ),
        ) {
            PlayerDrawerHost(
                kit = kit,
                skin = SpinSkin,
                reduceMotion = context.reduceMotion(),
                onInvitePlayers = invites,
            ) {
                // Hands the opener to `ready` after each composition; remembered per ready/opener pair.
                val open = LocalOpenPlayerDrawer.current
                // The lambda instance stays the same until either ready or the opener changes.
                val hand = remember(ready, open) { { ready(open) } }
                SideEffect(hand)
            }
        }
    }
}
