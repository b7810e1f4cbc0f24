/*
 * Stand-in for Compose Material 3 (no registry here serves Compose for Android): a theme of colours
 * and type held while its content composes, Text as a TextView in the theme's ink, and
 * OutlinedTextField as its label over an EditText that reports each change.
 */
package androidx.compose.material3

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

class ColorScheme(val primary: Color, val surface: Color, val onSurface: Color)

fun lightColorScheme(primary: Color, surface: Color, onSurface: Color) = ColorScheme(primary, surface, onSurface)

class Typography(
    val titleLarge: TextStyle = TextStyle(22f),
    val titleMedium: TextStyle = TextStyle(16f),
    val bodyLarge: TextStyle = TextStyle(16f),
)

private class Theme(val colorScheme: ColorScheme, val typography: Typography)

private val LocalTheme = staticCompositionLocalOf {
    Theme(lightColorScheme(Color(0xFF6750A4), Color(0xFFFFFBFE), Color(0xFF1C1B1F)), Typography())
}

/**
 * Only typography is exposed here; Material 3's MaterialTheme object also gives colorScheme and
 * shapes.
 */
object MaterialTheme {
    val typography: Typography get() = LocalTheme.current.typography
}

@Composable
fun MaterialTheme(colorScheme: ColorScheme, typography: Typography, content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalTheme provides Theme(colorScheme, typography), content = content)

@Composable
fun Text(text: String, style: TextStyle = MaterialTheme.typography.bodyLarge, color: Color? = null) {
    val view = TextView(Composition.parent.context).apply {
        this.text = text
        textSize = style.fontSize
        style.fontFamily?.let { typeface = it.typeface }
        setTextColor((color ?: LocalTheme.current.colorScheme.onSurface).toArgb())
    }
    Composition.add(view) {}
}

/**
 * Typed text shows at once even when onValueChange ignores it, unlike Compose, where the field
 * shows only the value passed in.
 */
@Composable
fun OutlinedTextField(
    value: String, onValueChange: (String) -> Unit, label: @Composable () -> Unit,
    singleLine: Boolean, modifier: Modifier,
) {
    val box = LinearLayout(Composition.parent.context).apply { orientation = LinearLayout.VERTICAL }
    Composition.add(box) { modifier.applyTo(box, it) }
    Composition.into(box, label)
    box.addView(EditText(box.context).apply {
        setText(value)
        isSingleLine = singleLine
        setTextColor(LocalTheme.current.colorScheme.onSurface.toArgb())
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = onValueChange(s.toString())
        })
    }, LinearLayout.LayoutParams(-1, -2))
}
