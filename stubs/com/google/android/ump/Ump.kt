/*
 * Stand-in for Google's User Messaging Platform (consent), which no registry here serves: every
 * consent update answers "not required", so ads may be requested, no form is ever shown, and the
 * privacy options form is not required. Callbacks are posted to the main thread.
 */
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor(val tagForUnderAgeOfConsent: Boolean) {
    class Builder {
        private var under = false
        fun setTagForUnderAgeOfConsent(value: Boolean) = apply { under = value }
        fun build() = ConsentRequestParameters(under)
    }
}

fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }
fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }

class ConsentInformation internal constructor() {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }
    object ConsentStatus { const val UNKNOWN = 0; const val NOT_REQUIRED = 1 }

    var consentStatus = ConsentStatus.UNKNOWN; private set
    val privacyOptionsRequirementStatus get() =
        if (consentStatus == ConsentStatus.UNKNOWN) PrivacyOptionsRequirementStatus.UNKNOWN
        else PrivacyOptionsRequirementStatus.NOT_REQUIRED

    fun canRequestAds() = consentStatus == ConsentStatus.NOT_REQUIRED

    fun requestConsentInfoUpdate(
        activity: Activity, params: ConsentRequestParameters,
        success: OnConsentInfoUpdateSuccessListener, failure: OnConsentInfoUpdateFailureListener,
    ) {
        consentStatus = ConsentStatus.NOT_REQUIRED
        Handler(Looper.getMainLooper()).post { success.onConsentInfoUpdateSuccess() }
    }
}

object UserMessagingPlatform {
    private val information = ConsentInformation()

    @JvmStatic fun getConsentInformation(context: Context) = information

    /** Consent is not required, so no form shows and the listener hears no error. */
    @JvmStatic fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        Handler(Looper.getMainLooper()).post { listener.onConsentFormDismissed(null) }
    }

    @JvmStatic fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) {
        Handler(Looper.getMainLooper()).post { listener.onConsentFormDismissed(null) }
    }
}
