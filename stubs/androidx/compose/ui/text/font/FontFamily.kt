/*
 * Stand-in for Compose's FontFamily (no registry here serves Compose for Android): one Android
 * typeface.
 */
package androidx.compose.ui.text.font

import android.graphics.Typeface

class FontFamily(val typeface: Typeface)
