/*
 * Stand-in for Compose's Color (no registry here serves Compose for Android): a packed ARGB value.
 */
package androidx.compose.ui.graphics

class Color(private val value: Long) {
    fun toArgb(): Int = value.toInt()
}
