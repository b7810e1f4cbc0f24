/*
 * Builds a custom-styled dialog in two phases: the setters record content, and show() assembles it
 * top to bottom into one card inside a ScrollView. Only setTitle adds its view immediately, so the
 * title sits above everything else whatever the call order. Choice and positive-button handlers
 * run after the dialog is dismissed, and a cancel action is always appended last. A haptic helper
 * at the end of the file is gated by a stored setting.
 */
package com.soltazo.spinshift

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * A dialog in the game's own skin, with a builder shaped after AlertDialog's:
 * headline, message, an editable field, a list of choices, a positive
 * button, cancel.
 */
class EnamelDialog(private val ctx: Context) {
    private val dialog = Dialog(ctx)
    private val plate = ctx.card()
    private var cancel = "Cancel"

    /** (label, handler) pairs in the order added; the positive button reports
     *  -1 as its index, as AlertDialog's BUTTON_POSITIVE does. */
    private val choices = ArrayList<Pair<String, () -> Unit>>()
    private var message: String? = null
    private var custom: View? = null

    fun setTitle(value: String) = apply {
        // This adds the title straight to the card, so calling setTitle twice shows two titles.
        plate.addView(ctx.title(value, 23f, Ink.paper, false))
        plate.space(12)
    }

    fun setMessage(value: String) = apply { message = value }

    fun setView(view: View) = apply { custom = view }

    fun setItems(values: Array<String>, choose: (Dialog, Int) -> Unit) = apply {
        // Each handler captures its own array index, so the callback receives the position within
        // this call's array, not within all choices.
        values.forEachIndexed { i, v -> choices.add(v to { choose(dialog, i) }) }
    }

    fun setPositiveButton(value: String, action: (Dialog, Int) -> Unit) =
        apply { choices.add(value to { action(dialog, -1) }) }

    fun cancelLabel(value: String) = apply { cancel = value }

    fun show() {
        message?.let { plate.addView(ctx.label(it, 16f, Ink.paper)); plate.space(12) }

        custom?.let { view ->
            // An EditText keeps the system field, but wears the dialog's ink.
            if (view is EditText) {
                view.setTextColor(Ink.paper)
                view.setHintTextColor(Ink.faded)
                view.background = shape(Ink.floor, ctx.dp(12f).toFloat(), Ink.brassDark)
                view.setPadding(ctx.dp(12), ctx.dp(12), ctx.dp(12), ctx.dp(12))
            }
            plate.addView(view, LinearLayout.LayoutParams(-1, -2))
            plate.space(12)
        }

        choices.forEach { (choice, act) ->
            plate.addView(
                ctx.action(choice, choices.size == 1) {
                    // Dismissing first means any dialog the handler opens appears after this one
                    // is gone.
                    dialog.dismiss()
                    act()
                },
                LinearLayout.LayoutParams(-1, -2),
            )
            plate.space(8)
        }
        plate.addView(
            ctx.action(cancel) { dialog.dismiss() },
            LinearLayout.LayoutParams(-1, -2),
        )

        ScrollView(ctx).apply { addView(plate) }.also { dialog.setContentView(it) }
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        // Nearly full width, but never wider than 430dp.
        dialog.window?.setLayout(
            minOf(ctx.dp(430), ctx.resources.displayMetrics.widthPixels - ctx.dp(28)),
            WindowManager.LayoutParams.WRAP_CONTENT,
        )
    }
}

/** Haptic tick, if haptics are enabled in the settings. */
internal fun View.tapFeedback() {
    // The setting is read on every call and counts as on unless it is stored as false.
    val on = context.getSharedPreferences("spinshift-native", Context.MODE_PRIVATE)
        .getBoolean("haptics", true)
    if (on) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
}
