/*
 * Reports ads as allowed exactly when UMP consent allows requesting them, and leaves configure as
 * a no-op.
 */
package com.soltazo.spinshift

import android.content.Context
import com.google.android.ump.ConsentInformation

// Keeps Meta ad measurement behind the UMP consent state.
object MetaPrivacy {
    fun eligible(context: Context, consent: ConsentInformation): Boolean {
        return consent.canRequestAds()
    }

    fun configure() = Unit
}
