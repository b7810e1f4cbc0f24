/*
 * Stand-in for the Mobile Ads rewarded ad: load always fails with a LoadAdError, so nothing is paid out.
 */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.failLoad

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class RewardedAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    abstract fun show(activity: Activity, listener: OnUserEarnedRewardListener)

    companion object {
        @JvmStatic fun load(context: Context, unit: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            failLoad { callback.onAdFailedToLoad(it) }
    }
}
