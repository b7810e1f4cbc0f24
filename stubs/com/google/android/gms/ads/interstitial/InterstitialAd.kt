/*
 * Stand-in for the Mobile Ads interstitial: load always fails with a LoadAdError, so no ad is shown.
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.failLoad

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class InterstitialAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    abstract fun show(activity: Activity)

    companion object {
        @JvmStatic fun load(context: Context, unit: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            failLoad { callback.onAdFailedToLoad(it) }
    }
}
