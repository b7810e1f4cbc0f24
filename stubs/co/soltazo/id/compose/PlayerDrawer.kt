/*
 * Stand-in for the co.soltazo.id kit's player drawer, a service that can't be had here. The host
 * shows a player button and provides the drawer's opener to its content. The drawer is a dialog
 * whose pages are drawn through the DrawerSkin the app hands in: the account page (portrait, age
 * band, friends, switch player) and the friends page (add by tag, friend list, invites).
 */
package co.soltazo.id.compose

import android.app.Dialog
import android.content.Context
import android.widget.ScrollView
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import co.soltazo.id.AgeBand
import co.soltazo.id.Player
import co.soltazo.id.SoltazoId
import co.soltazo.id.SoltazoIdKit

enum class DrawerPage { ACCOUNT, FRIENDS }

enum class Mark { PLAIN, CONFIRM, LINK }

interface DrawerSkin {
    val paper: Color
    val ink: Color
    val accent: Color
    @Composable fun Portrait(player: Player, level: String, xp: String, progress: Float)
    @Composable fun Button(label: String, mark: Mark, enabled: Boolean, onClick: () -> Unit)
    @Composable fun Corner(close: Boolean, label: String, onClick: () -> Unit)
    @Composable fun Input(value: String, label: String, change: (String) -> Unit)
}

val LocalOpenPlayerDrawer = staticCompositionLocalOf<(DrawerPage) -> Unit> { {} }

@Composable
fun PlayerDrawerHost(kit: SoltazoIdKit, skin: DrawerSkin, reduceMotion: Boolean, onInvitePlayers: () -> Unit, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val open: (DrawerPage) -> Unit = { page -> PlayerDrawer(context, kit.id, skin, onInvitePlayers).show(page) }
    val player = kit.id.player.value
    skin.Button(player?.tag ?: context.getString(R.string.lid_guest), Mark.LINK, true) { open(DrawerPage.ACCOUNT) }
    CompositionLocalProvider(LocalOpenPlayerDrawer provides open, content = content)
}

private class PlayerDrawer(val context: Context, val id: SoltazoId, val skin: DrawerSkin, val invites: () -> Unit) {
    private val dialog = Dialog(context)
    private val view = ComposeView(context)
    private var typed = ""
    private var note = ""

    fun show(page: DrawerPage) {
        dialog.setContentView(ScrollView(context).apply { setBackgroundColor(skin.paper.toArgb()); addView(view) })
        render(page)
        dialog.show()
    }

    private fun text(id: Int) = context.getString(id)

    private fun render(page: DrawerPage): Unit = view.setContent {
        val player = id.player.value ?: return@setContent
        if (page == DrawerPage.ACCOUNT) {
            skin.Corner(true, text(R.string.lid_close)) { dialog.dismiss() }
            skin.Portrait(player, text(R.string.lid_level) + " 1", player.tag, 0f)
            Text(text(R.string.lid_age) + ": " + when (id.getAgeBand()) {
                AgeBand.CHILD -> text(R.string.lid_child); AgeBand.TEEN -> text(R.string.lid_teen)
                AgeBand.ADULT -> text(R.string.lid_adult); AgeBand.UNKNOWN -> "?"
            })
            listOf(AgeBand.CHILD to R.string.lid_child, AgeBand.TEEN to R.string.lid_teen, AgeBand.ADULT to R.string.lid_adult).forEach { (band, label) ->
                skin.Button(text(label), if (id.getAgeBand() == band) Mark.CONFIRM else Mark.PLAIN, true) { id.setAgeBand(band); render(page) }
            }
            skin.Button(text(R.string.lid_friends), Mark.LINK, true) { render(DrawerPage.FRIENDS) }
            skin.Button(text(R.string.lid_switch), Mark.PLAIN, true) { id.switchPlayer(); render(page) }
        } else {
            skin.Corner(false, text(R.string.lid_back)) { note = ""; render(DrawerPage.ACCOUNT) }
            Text(text(R.string.lid_friends))
            skin.Input(typed, text(R.string.lid_code)) { typed = it }
            skin.Button(text(R.string.lid_add), Mark.CONFIRM, true) {
                note = text(when (id.addFriend(typed)) {
                    SoltazoId.Added.ADDED -> R.string.lid_saved; SoltazoId.Added.ALREADY -> R.string.lid_already
                    SoltazoId.Added.NOT_FOUND -> R.string.lid_bad_code; SoltazoId.Added.RESTRICTED -> R.string.lid_restricted
                })
                typed = ""
                render(page)
            }
            if (note.isNotEmpty()) Text(note)
            val friends = id.friends()
            if (friends.isEmpty()) Text(text(R.string.lid_empty))
            friends.forEach { Text(it.displayName.ifBlank { it.tag }) }
            skin.Button(text(R.string.lid_invites), Mark.LINK, true) { dialog.dismiss(); invites() }
        }
    }
}
