/*
 * Builds the shop UI into the list and amount layouts it is given, then keeps it in step with
 * Garage by rebuilding through render after every change. picked is the single piece of selection
 * state: tiles and tabs set it, render derives the preview, button text and colors, tabs and tile
 * grid from it and from garage, and choose acts on it. Buying goes choose, then a confirmation
 * dialog, then applyChoice and garage.equip; the explanation dialog appears instead whenever the
 * balance is short or equip returns false. xp, fixed at construction, is passed to every balance
 * and equip call.
 */
package com.soltazo.spinshift

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The style shop: pick a part, tap a style to preview it on the turntable,
 * then equip it or unlock it with Bolts.
 */
class RotorShop(
    private val ctx: Context,
    private val list: LinearLayout,
    private val amount: LinearLayout,
    private val xp: Int,
) {
    private val garage = Garage(ctx)
    /**
     * Starts on the equipped body finish, so the shop opens on that part's tab.
     */
    private var picked: Finish = garage.style().body

    private val tray = Turntable(ctx)
    private val product = ctx.title("", 22f, 0xFFFFC531.toInt(), false).apply { gravity = Gravity.CENTER }
    private val buy = ctx.action("", true) { choose() }
    private val tabs = ctx.horizontal()
    private val rack = ctx.vertical()
    /**
     * Screens under 600dp tall get a smaller turntable (98 rather than 154dp) and smaller tile
     * showcases (48 rather than 64dp).
     */
    private val short = ctx.resources.configuration.screenHeightDp < 600

    init {
        val stand = ctx.card(0xFF0E5049.toInt(), 0xFF112826.toInt())
        stand.addView(tray, LinearLayout.LayoutParams(-1, ctx.dp(if (short) 98 else 154)))
        stand.addView(product, LinearLayout.LayoutParams(-1, -2))
        list.addView(stand)
        list.space(8)
        buy.maxLines = 3
        list.addView(buy, LinearLayout.LayoutParams(-1, -2))
        list.space(12)
        list.addView(tabs)
        list.space(10)
        list.addView(rack)

        list.addView(ctx.action("How to earn Bolts") { explain() },
            LinearLayout.LayoutParams(-1, -2))
        list.space(18)
        amount.setOnClickListener { it.tapFeedback(); Sfx.play(Sfx.TAP); explain() }
        // The views above are added empty; render fills in the balance, texts and both grids.
        render()
    }

    private fun explain() {
        EnamelDialog(ctx)
            .setTitle("Bolts")
            .setMessage(
                "Start with 100. Each new campaign star adds 20 Bolts. Each new weekly medal step adds 5. Earlier progress counts.\n\n" +
                "Your stars and Flight XP stay yours. Styles are saved on this device and never change speed or handling."
            )
            .cancelLabel("Got it").show()
    }

    private fun choose() {
        // Captured before the dialog so its button buys the style named in its text, even if
        // picked changes while it is open.
        val item = picked
        // Owned styles equip without spending; the equipped one never reaches here because render
        // disables the button.
        if (garage.owned(item)) return applyChoice(item, false)
        // For example, a price of 150 with 120 Bolts opens the explanation instead of a
        // confirmation.
        if (item.price > garage.balance(xp)) {
            explain()
            return
        }
        EnamelDialog(ctx)
            .setTitle("Unlock ${item.label}?")
            .setMessage(
                "Spend ${item.price} Bolts and equip this style? " +
                    "You’ll have ${garage.balance(xp) - item.price} left."
            )
            .setPositiveButton("Buy & equip") { _, _ -> applyChoice(item, true) }
            .show()
    }

    private fun applyChoice(item: Finish, spending: Boolean) {
        // A refusal from equip also falls back to the explanation, and nothing is re-rendered.
        if (!garage.equip(item, xp, spending)) return explain()
        // The record sound follows a purchase and the first star sound a plain equip.
        Sfx.play(if (spending) Sfx.RECORD else Sfx.STAR1)
        render()
        buy.announceForAccessibility("${item.label} equipped")
    }

    private fun render() {
        val current = garage.style()
        // The finish currently worn in picked's part, compared with picked to decide every label
        // below.
        val equipped = current[picked.part]
        val balance = garage.balance(xp)

        amount.findViewWithTag<TextView>("value").text = "$balance"
        amount.contentDescription = "$balance Bolts. How to earn Bolts"

        // The turntable shows the current style with only picked swapped in, so the other parts
        // stay as equipped.
        tray.style = current.with(picked)
        product.text = if (equipped == picked) picked.label else "Preview · ${picked.label}"
        buy.text = when {
            picked == equipped -> "Equipped"
            garage.owned(picked) -> "Equip"
            // For example, price 150 against balance 120 reads "Need 30 more Bolts"; the button
            // stays enabled, and tapping it opens the explanation.
            picked.price > balance -> "Need ${picked.price - balance} more Bolts"
            else -> "Unlock · ${picked.price} Bolts"
        }
        buy.isEnabled = picked != equipped
        buy.face = if (picked == equipped) 0xFF1F8A7F.toInt() else 0xFFF0592F.toInt()
        buy.slab = if (picked == equipped) 0xFF0E5049.toInt() else 0xFFA8331C.toInt()
        buy.invalidate()

        // Tabs are rebuilt on every render, with spacers only between them.
        tabs.removeAllViews()
        for (part in Part.entries) {
            if (tabs.childCount > 0) tabs.space(6)
            val tab = ctx.action(part.title, part == picked.part) {
                // Selecting a new category jumps to that category's current
                // fit, not the previous category's preview.
                picked = garage.style()[part]
                render()
            }
            tab.textSize = 16f
            tab.setPadding(ctx.dp(3), 0, ctx.dp(3), ctx.dp(5))
            tab.isSelected = part == picked.part
            tab.minimumHeight = ctx.dp(49)
            // Equal weights split the row width evenly across all parts.
            tabs.addView(tab, LinearLayout.LayoutParams(0, -2, 1f))
        }

        rack.removeAllViews()
        // One column only when the font scale is above 1.35 and the screen is under 360dp wide;
        // otherwise two.
        val columns = if (ctx.resources.configuration.fontScale > 1.35f &&
            ctx.resources.configuration.screenWidthDp < 360) 1 else 2
        // With two columns, five finishes make rows of 2, 2 and 1, and a lone last tile spans the
        // whole row because of its weight.
        Finish.entries.filter { it.part == picked.part }.chunked(columns).forEach { pair ->
            val row = ctx.horizontal()
            pair.forEach { option ->
                if (row.childCount > 0) row.space(8)
                val status = when {
                    option == equipped -> "Equipped"
                    garage.owned(option) -> "Owned"
                    else -> "${option.price} Bolts"
                }
                val tile = ctx.card(if (option == picked) 0xFFF5CF72.toInt() else 0xFFFFF6E0.toInt(),
                    if (option == picked) 0xFFB98431.toInt() else 0xFFE2CD9F.toInt())
                tile.setPadding(ctx.dp(8), ctx.dp(10), ctx.dp(8), ctx.dp(12))
                tile.gravity = Gravity.CENTER_HORIZONTAL
                val showcase = Turntable(ctx, option.part)
                // Each showcase previews that option on top of the current style.
                showcase.style = current.with(option)
                showcase.background = shape(0xFF072A2B.toInt(), ctx.dp(11).toFloat())
                tile.addView(showcase, LinearLayout.LayoutParams(-1, ctx.dp(if (short) 48 else 64)))
                tile.space(4)
                tile.addView(ctx.title(option.label, 17f, 0xFF1D3532.toInt(), false))
                tile.addView(ctx.label(status, 14f, 0xFF0E5049.toInt(), true))
                tile.contentDescription = "${option.label}, $status"
                tile.isSelected = option == picked
                tile.isFocusable = true
                tile.setOnClickListener {
                    it.tapFeedback()
                    Sfx.play(Sfx.TAP)
                    // A tap only previews; equipping or buying still goes through the main button.
                    picked = option
                    render()
                    // Scroll back up to the preview.
                    (list.parent as? ScrollView)?.smoothScrollTo(0, 0)
                }
                row.addView(tile, LinearLayout.LayoutParams(0, -2, 1f))
            }
            rack.addView(row)
            rack.space(10)
        }
    }
}
