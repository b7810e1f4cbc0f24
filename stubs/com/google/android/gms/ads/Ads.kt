/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: the members SpinAds calls,
 * with no network. Initialization completes with no adapters, and every ad load fails with a
 * LoadAdError ("no fill"), posted to the main thread as the SDK's callbacks are.
 */
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

open class AdError(val code: Int, val message: String, val domain: String = "com.google.android.gms.ads") {
    override fun toString() = "AdError($code, $message)"
}

class LoadAdError(code: Int, message: String) : AdError(code, message)

/** Every load of this stand-in ends here: nothing is ever filled. */
internal fun failLoad(callback: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post { callback(LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.")) }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

class AdRequest private constructor() {
    class Builder { fun build() = AdRequest() }
    companion object { const val ERROR_CODE_NO_FILL = 3 }
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object { @JvmField val BANNER = AdSize(320, 50) }
}

class AdView(context: Context) : FrameLayout(context) {
    private var size: AdSize? = null
    var adUnitId = ""
    var adListener: AdListener? = null
    fun setAdSize(size: AdSize) { this.size = size }
    fun loadAd(request: AdRequest) = failLoad { adListener?.onAdFailedToLoad(it) }
    fun destroy() { adListener = null }
}

class RequestConfiguration private constructor(val maxAdContentRating: String, val testDeviceIds: List<String>) {
    class Builder {
        private var rating = ""
        private var devices = emptyList<String>()
        fun setMaxAdContentRating(value: String) = apply { rating = value }
        fun setTestDeviceIds(value: List<String>) = apply { devices = value }
        fun build() = RequestConfiguration(rating, devices)
    }
    companion object { const val MAX_AD_CONTENT_RATING_T = "T" }
}

class AdapterStatus(val initializationState: String)

class InitializationStatus(val adapterStatusMap: Map<String, AdapterStatus>)

fun interface OnInitializationCompleteListener { fun onInitializationComplete(status: InitializationStatus) }

fun interface OnAdInspectorClosedListener { fun onAdInspectorClosed(error: AdError?) }

/**
 * The reward arrives here as a bare Int; the SDK's listener receives a RewardItem with an amount
 * and a type.
 */
fun interface OnUserEarnedRewardListener { fun onUserEarnedReward(reward: Int) }

object MobileAds {
    var requestConfiguration: RequestConfiguration? = null; private set

    @JvmStatic fun setRequestConfiguration(value: RequestConfiguration) { requestConfiguration = value }

    @JvmStatic fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(InitializationStatus(emptyMap())) }
    }

    /**
     * This stub calls back at once on the calling thread with an error and opens nothing, where
     * the SDK opens the ad inspector.
     */
    @JvmStatic fun openAdInspector(activity: Activity, listener: OnAdInspectorClosedListener) =
        listener.onAdInspectorClosed(AdError(0, "The ad inspector is not available in this stand-in."))
}
