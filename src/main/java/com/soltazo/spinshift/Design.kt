/*
 * Extension helpers build the app's views in code instead of XML. Layouts nest vertical() and
 * horizontal() containers filled with label, title, candy and chip views. Candy-based buttons
 * share one click sequence: tap feedback, sound 0, then the caller's action. Entrance animation
 * checks reduceMotion() first, so reduced motion leaves views placed and fully opaque.
 */
package com.soltazo.spinshift

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.TextView

// Shared UI helpers: text styles, panels, candy buttons and staggered entrances
fun Context.dp(v: Float) = (resources.displayMetrics.density * v + 0.5f).toInt()

/**
 * This goes through the Float overload, which adds 0.5 before truncating. For example, 3 at
 * density 2.625 gives 7.875 + 0.5, which becomes 8.
 */
fun Context.dp(v: Int) = dp(v.toFloat())

// Motion is off when frozen, disabled in the app settings, or when system animations are off
fun Context.reduceMotion(): Boolean = Motion.frozen ||
  !getSharedPreferences("spinshift-native", Context.MODE_PRIVATE).getBoolean("motion", true) ||
  Settings.Global.getFloat(contentResolver, "animator_duration_scale", 1f) == 0f

fun Context.label(value: String, size: Float, color: Int = 0xFF1D3532.toInt(), bold: Boolean = false) = TextView(this).apply {
  text = value
  textSize = size
  setTextColor(color)
  includeFontPadding = false
  typeface = Typeface.create(if (bold) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
}

// Headline text in the display font, with an optional drop shadow
fun Context.title(value: String, size: Float, color: Int = 0xFFFFF6E3.toInt(), shadow: Boolean = true) = TextView(this).apply {
  text = value
  textSize = size
  setTextColor(color)
  includeFontPadding = false
  typeface = Type.display(this@title)
  // With a near-zero radius the shadow is a crisp copy 2.5dp lower. The default dark text gets a
  // faint black shadow, and every other colour gets a stronger tinted one.
  if (shadow) setShadowLayer(0.01f, 0f, dp(2.5f).toFloat(), if (color == 0xFF1D3532.toInt()) 0x22000000 else 0x99061A19.toInt())
}

/**
 * Kickers use the display font at 13sp with no shadow and wider letter spacing.
 */
fun Context.kicker(value: String, color: Int = 0xFFA7D3C9.toInt()) = title(value, 13f, color, shadow = false).apply { letterSpacing = 0.14f }

fun Context.rule(color: Int = 0xFFE0CFA6.toInt()) = View(this).apply {
  setBackgroundColor(color)
  layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(2))
}

fun Context.vertical() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

fun Context.horizontal() = LinearLayout(this).apply {
  orientation = LinearLayout.HORIZONTAL
  gravity = Gravity.CENTER_VERTICAL
}

/**
 * The spacer is n dp along the layout's orientation and 1px across it.
 */
fun LinearLayout.space(n: Int) = addView(View(context), LinearLayout.LayoutParams(if (orientation == LinearLayout.HORIZONTAL) context.dp(n) else 1, if (orientation == LinearLayout.VERTICAL) context.dp(n) else 1))

fun shape(color: Int, radius: Float = 0f, stroke: Int = 0) = GradientDrawable().apply {
  setColor(color)
  cornerRadius = radius
  // A stroke of 0 means no border, and any other colour draws a fixed 3px outline.
  if (stroke != 0) setStroke(3, stroke)
}

// Staggered entrance: fade the view in and overshoot it into place, unless motion is reduced
fun View.reveal(index: Int, distanceDp: Float = 26f) {
  // Returning before alpha is touched keeps the view visible and in place.
  if (context.reduceMotion()) return
  alpha = 0f
  translationY = context.dp(distanceDp).toFloat()
  animate()
    .alpha(1f)
    .translationY(0f)
    .setStartDelay(50 + index * 55L)
    .setDuration(380)
    .setInterpolator(OvershootInterpolator(1.1f))
    .start()
}

fun ViewGroup.revealChildren(from: Int = 0) {
  // The from value continues the stagger after views that were revealed earlier.
  for (i in 0 until childCount) getChildAt(i).reveal(from + i)
}

fun Context.card(face: Int = 0xFFFFF6E0.toInt(), slab: Int = 0xFFE2CD9F.toInt(), radius: Float = 20f) = vertical().apply {
  background = PanelDrawable(this@card, face, slab, radius)
  // Deeper bottom padding keeps the content clear of the slab
  setPadding(dp(16), dp(14), dp(16), dp(19))
}

fun Context.sectionSurface() = card()

fun Context.candy(text: String, face: Int = 0xFFF0592F.toInt(), slab: Int = 0xFFA8331C.toInt(), textColor: Int = 0xFFFFF6E3.toInt(), glyph: String? = null, click: () -> Unit) = Candy(this, face, slab, textColor, glyph).apply {
  this.text = text
  // The wider start padding applies only when both a glyph and text are present.
  if (glyph != null && text.isNotEmpty()) setPaddingRelative(dp(52), 0, dp(16), dp(5))
  setOnClickListener {
    this.tapFeedback()
    Sfx.play(Sfx.TAP)
    click()
  }
}

fun Context.action(value: String, primary: Boolean = false, click: () -> Unit) =
  if (primary) candy(value, click = click) else candy(value, 0xFFFFF6E0.toInt(), 0xFFE2CD9F.toInt(), 0xFF1D3532.toInt(), click = click).apply { textSize = 17f }

fun Context.roundButton(glyph: String, face: Int = 0xFFFFF6E0.toInt(), slab: Int = 0xFFE2CD9F.toInt(), color: Int = 0xFF1D3532.toInt(), description: String, click: () -> Unit) = Candy(this, face, slab, color, glyph, color, 99f).apply {
  // The button shows only a glyph, so the description provides its accessible label.
  contentDescription = description
  setPadding(0, 0, 0, 0)
  minHeight = 0
  glyphScale = .52f
  setOnClickListener {
    this.tapFeedback()
    Sfx.play(Sfx.TAP)
    click()
  }
}

fun Context.chip(glyph: String, value: String, glyphColor: Int = 0xFFFFC531.toInt()) = horizontal().apply {
  background = shape(0x55041716, dp(20).toFloat())
  setPadding(dp(8), dp(5), dp(14), dp(5))
  addView(GlyphView(context, glyph, glyphColor), LinearLayout.LayoutParams(dp(26), dp(26)))
  space(6)
  // The tag lets callers find this TextView later to update the value.
  addView(title(value, 18f).apply { tag = "value" })
}

fun Context.rowAction(heading: String, sub: String? = null, index: String? = null, onClick: () -> Unit) = horizontal().apply {
  setPadding(0, dp(12), 0, dp(12))
  minimumHeight = dp(62)
  // The index column has a fixed 32dp width so the headings line up across rows.
  if (index != null) addView(title(index, 16f, 0xFF1F8A7F.toInt(), false), LinearLayout.LayoutParams(dp(32), LinearLayout.LayoutParams.WRAP_CONTENT))
  addView(vertical().apply {
    addView(title(heading, 19f, 0xFF1D3532.toInt(), false))
    if (sub != null) {
      space(3)
      addView(label(sub, 13f, 0xFF667A74.toInt()))
    }
  }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
  addView(GlyphView(context, "next", 0xFF1F8A7F.toInt()), LinearLayout.LayoutParams(dp(26), dp(26)))
  isClickable = true
  isFocusable = true
  // Unlike the candy buttons, this row plays the sound without calling tapFeedback.
  setOnClickListener {
    Sfx.play(Sfx.TAP)
    onClick()
  }
}
