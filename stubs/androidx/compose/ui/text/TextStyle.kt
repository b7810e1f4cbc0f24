/*
 * Stand-in for Compose's TextStyle (no registry here serves Compose for Android): a size in sp and
 * an optional font family.
 */
package androidx.compose.ui.text

import androidx.compose.ui.text.font.FontFamily

data class TextStyle(val fontSize: Float = 16f, val fontFamily: FontFamily? = null)
