/*
 * The display typeface used for titles, kickers, level numbers and candy buttons: the platform's
 * built-in bold sans face.
 */
package com.soltazo.spinshift

import android.content.Context
import android.graphics.Typeface

object Type {
    fun display(context: Context): Typeface = Typeface.create("sans-serif", Typeface.BOLD)
}
