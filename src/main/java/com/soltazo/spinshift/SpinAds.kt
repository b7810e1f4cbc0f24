/*
 * Gates AdMob banners, interstitials and rewarded ads behind a locally stored age answer, a
 * consent refresh through the User Messaging Platform and a one-time SDK initialization, for an
 * activity that calls resume, pause, destroy and surface on each screen change. The flags combine
 * in ready(), and refresh() applies that verdict to the current screen by showing or removing the
 * banner, preloading full-screen ads and reporting rewarded availability. invalidate() bumps a
 * generation counter that every async callback captures, so results from an older consent or load
 * round are dropped. While a full-screen ad is showing, the full flag holds back banners, consent
 * and the age dialog.
 */
package com.soltazo.spinshift

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

/** Age-aware AdMob consent, banners, interstitial and rewarded ads. */
class SpinAds(private val activity: Activity) {

    /**
     * Holds the age answer, the deferral flag, the completion count and the interstitial day,
     * shown-count and last-shown timestamp.
     */
    private val prefs = activity.getSharedPreferences("spinshift-ads", Context.MODE_PRIVATE)
    private val consent by lazy { UserMessagingPlatform.getConsentInformation(activity) }

    /**
     * The screen name drives placement: banners on home and settings, preloading on home and
     * result, and full-screen ads only on result.
     */
    private var screen = ""
    private var active = false
    private var approved = false
    private var disposed = false
    private var initializing = false
    private var initialized = false
    private var pending = false
    /**
     * Callbacks compare their captured copy with this value and discard their results if
     * invalidate() ran in between.
     */
    private var generation = 0
    private var full = false
    /**
     * Accumulated active milliseconds across pauses; resumedAt marks the start of the current span
     * on the elapsedRealtime clock.
     */
    private var foreground = 0L
    private var resumedAt = 0L

    private var slot: FrameLayout? = null
    private var banner: AdView? = null

    private var interstitial: InterstitialAd? = null
    private var rewarded: RewardedAd? = null
    /**
     * A load request is in flight, which stops preload() from issuing a duplicate request.
     */
    private var iload = false
    private var rload = false
    private var interstitialLoadedAt = 0L
    private var rewardedLoadedAt = 0L

    /**
     * Receives whether a rewarded offer should be shown on the current screen.
     */
    private var rewardState: ((Boolean) -> Unit)? = null
    private var ageDialog: Dialog? = null

    private fun now() = SystemClock.elapsedRealtime()
    private fun adult() = prefs.getString("age", null) == "adult"
    private fun ready() = !disposed && active && approved && initialized && !pending &&
        !full && adult() && MetaPrivacy.eligible(activity, consent)

    /**
     * Starts a new foreground span only when coming back from a pause. An adult user gets a
     * consent refresh on every resume, and that refresh calls invalidate() first, so ads are
     * cleared and reloaded once consent is approved again.
     */
    fun resume() {
        if (disposed) return
        if (!active) { active = true; resumedAt = now() }
        if (!full && !pending && adult()) refreshConsent() else refresh()
        maybeAgeChoice()
    }

    /**
     * Because active is now false, ready() fails and reportReward() reports false.
     */
    fun pause() {
        if (active) foreground += now() - resumedAt
        active = false
        removeBanner()
        reportReward()
    }

    /**
     * invalidate() bumps the generation so pending consent and load callbacks return early, and
     * disposed keeps finish callbacks from calling back into the caller.
     */
    fun destroy() {
        disposed = true
        ageDialog?.dismiss()
        invalidate()
        rewardState = null
        slot = null
    }

    /**
     * Only home and settings get a banner container, and it stays hidden until an ad loads.
     * rewardState is cleared because it belongs to the previous screen, and the caller registers
     * again through rewardAvailability().
     */
    fun surface(name: String, root: LinearLayout) {
        removeBanner()
        slot = null
        screen = name
        rewardState = null
        if (name == "home" || name == "settings") {
            val container = FrameLayout(activity).apply {
                visibility = View.GONE
            }
            root.addView(container, LinearLayout.LayoutParams(-1, -2))
            slot = container
        }
        refresh()
        maybeAgeChoice()
    }

    fun rewardAvailability(callback: (Boolean) -> Unit) {
        rewardState = callback
        reportReward()
    }

    /**
     * This count gates both the age prompt (three completions) and interstitials (four
     * completions).
     */
    fun completed() = prefs.edit().putInt("completions", prefs.getInt("completions", 0) + 1).apply()

    /**
     * Prompts automatically only on home, after the required completions, and only when no age is
     * stored and the prompt has not been deferred.
     */
    private fun maybeAgeChoice() {
        if (active && !disposed && !prefs.contains("age") &&
            !prefs.getBoolean("ageDeferred", false) &&
            prefs.getInt("completions", 0) >= TRAINING_FLIGHTS &&
            screen == "home") ageChoice()
    }

    /**
     * Picking an age clears the deferral, while privacy() can still open this dialog after a
     * deferral.
     */
    fun ageChoice() {
        if (disposed || full || pending || ageDialog?.isShowing == true) return
        val dialog = Dialog(activity)
        ageDialog = dialog
        dialog.setContentView(activity.vertical().apply {
            setPadding(activity.dp(20), activity.dp(24), activity.dp(20), activity.dp(20))
            gravity = Gravity.CENTER_HORIZONTAL
            background = shape(0xFF072A2B.toInt(), activity.dp(24).toFloat(), 0xFFFFC531.toInt())
            addView(activity.title("FLIGHT LOG", 26f, 0xFFFFC531.toInt()).apply {
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(-1, -2))
            space(8)
            addView(activity.label(
                "Select your age range. This stays on your device and is used to set advertising preferences.",
                15f, 0xFFFFF6E3.toInt()
            ).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2))
            space(16)
            // Only "18 or older" stores "adult". Both younger ranges store "no-ads", so adult()
            // and ready() stay false and ads stay off. invalidate() runs before storing, so ads
            // from an earlier answer are dropped.
            listOf("Under 13" to "no-ads", "13–17" to "no-ads", "18 or older" to "adult").forEach { (text, value) ->
                addView(activity.action(text, false) {
                    invalidate()
                    prefs.edit().putString("age", value).remove("ageDeferred").apply()
                    dialog.dismiss()
                    if (adult()) refreshConsent()
                }, LinearLayout.LayoutParams(-1, -2))
                space(8)
            }
            addView(activity.action("Not now", false) {
                prefs.edit().putBoolean("ageDeferred", true).apply()
                dialog.dismiss()
            }, LinearLayout.LayoutParams(-1, -2))
        })
        // Cancelling with back or an outside tap counts as a deferral. The dismiss listener clears
        // ageDialog on every close so the isShowing guard stays accurate.
        dialog.setOnCancelListener {
            prefs.edit().putBoolean("ageDeferred", true).apply()
        }
        dialog.setOnDismissListener { ageDialog = null }
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
        // The dialog width is the screen width minus 36dp, capped at 420dp. For example, 1080px at
        // density 3 gives 972px, under the 1260px cap. The size is set after show(), when the
        // window exists.
        dialog.window?.setLayout(
            (activity.resources.displayMetrics.widthPixels - activity.dp(36))
                .coerceAtMost(activity.dp(420)),
            -2
        )
    }

    /**
     * Users who are not adults get the age dialog instead. The options form opens only when UMP
     * reports it as required, and pending blocks ready() and refreshConsent() while it is open.
     */
    fun privacy() {
        if (!adult()) { ageChoice(); return }
        if (pending || full) return
        invalidate()
        pending = true
        if (consent.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            UserMessagingPlatform.showPrivacyOptionsForm(activity) { error ->
                pending = false
                if (error == null) refreshConsent() else invalidate()
            }
        } else {
            pending = false
            refreshConsent()
        }
    }

    /**
     * The generation snapshot is taken after invalidate(), so a later invalidate() makes both
     * nested callbacks return. Approval needs no form error, a stored adult answer and a passing
     * MetaPrivacy.eligible check.
     */
    private fun refreshConsent() {
        if (!adult() || disposed || !active || pending || full) return
        invalidate()
        pending = true
        val g = generation
        // This is reached only after an adult answer, so the request is not tagged as under the
        // age of consent.
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()
        consent.requestConsentInfoUpdate(activity, params, {
            if (g != generation || disposed) return@requestConsentInfoUpdate
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { error ->
                if (g != generation || disposed) return@loadAndShowConsentFormIfRequired
                pending = false
                approved = error == null && adult() &&
                    MetaPrivacy.eligible(activity, consent)
                if (approved) initialize() else invalidate()
            }
        }, { error ->
            if (g != generation) return@requestConsentInfoUpdate
            pending = false
            invalidate()
        })
    }

    /**
     * The SDK is set up once per instance, and later approvals only refresh. The initializing flag
     * stops a second start while one is still running.
     */
    private fun initialize() {
        if (!approved || disposed || !adult()) return
        if (initialized) { refresh(); return }
        if (initializing) return
        initializing = true
        try {
            MetaPrivacy.configure()
            // Caps served content at the Teen rating.
            MobileAds.setRequestConfiguration(RequestConfiguration.Builder()
                .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_T)
                .apply {
                    if (TEST_DEVICE_ID.isNotEmpty()) setTestDeviceIds(listOf(TEST_DEVICE_ID))
                }
                .build())
            // The completion callback is posted to the UI thread, where the rest of this state is
            // read and written.
            MobileAds.initialize(activity) { status ->
                activity.runOnUiThread {
                    initializing = false
                    initialized = true
                    status.adapterStatusMap.forEach { (name, adapter) ->
                        Log.i("SpinshiftAds", "Adapter $name: ${adapter.initializationState}")
                    }
                    refresh()
                    if (TEST_DEVICE_ID.isNotEmpty()) {
                        MobileAds.openAdInspector(activity) { error ->
                            Log.i("SpinshiftAds", "QA inspector closed: $error")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            initializing = false
            Log.w("SpinshiftAds", "Initialization failed", e)
        }
    }

    /**
     * Clears approval, both loaded ads and their in-flight flags. Any load still running for the
     * old generation leaves its result unused.
     */
    private fun invalidate() {
        generation++
        approved = false
        pending = false
        interstitial = null
        rewarded = null
        iload = false
        rload = false
        removeBanner()
        reportReward()
    }

    private fun removeBanner() {
        banner?.destroy()
        banner = null
        slot?.removeAllViews()
        slot?.visibility = View.GONE
    }

    /**
     * When ads are not allowed, placements are torn down and listeners are told that no reward is
     * available.
     */
    private fun refresh() {
        if (!ready()) {
            removeBanner()
            reportReward()
            return
        }
        if (screen == "home" || screen == "settings") showBanner() else removeBanner()
        if (screen == "home" || screen == "result") preload()
        reportReward()
    }

    /**
     * Width is measured in dp and must be at least 320, the width of AdSize.BANNER. banner is
     * assigned before the load, so repeat calls return early.
     */
    private fun showBanner() {
        val container = slot ?: return
        if (banner != null) return
        val width = activity.resources.displayMetrics.widthPixels /
            activity.resources.displayMetrics.density
        if (width < 320f) return
        val g = generation
        val view = AdView(activity).also { banner = it }
        view.setAdSize(AdSize.BANNER)
        view.adUnitId = "ca-app-pub-3940256099942544/6300978111"
        view.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // A load is shown only if the same view, container and generation are still
                // current and ready() holds. Otherwise the view is discarded.
                if (g == generation && ready() && banner === view && slot === container) {
                    container.visibility = View.VISIBLE
                } else if (banner === view) {
                    removeBanner()
                }
            }
            override fun onAdFailedToLoad(error: LoadAdError) {
                if (banner === view) removeBanner()
            }
        }
        container.addView(view, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        view.loadAd(AdRequest.Builder().build())
    }

    /**
     * Cached ads expire after 55 minutes through valid(). Rewarded callbacks call reportReward()
     * so the offer updates as soon as a load finishes or fails.
     */
    private fun preload() {
        if (!ready()) return
        if (interstitial != null && !valid(interstitialLoadedAt)) interstitial = null
        if (rewarded != null && !valid(rewardedLoadedAt)) rewarded = null
        val g = generation
        if (interstitial == null && !iload) {
            iload = true
            InterstitialAd.load(activity, "ca-app-pub-3940256099942544/1033173712",
                AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    if (g == generation) { iload = false; interstitial = ad; interstitialLoadedAt = now() }
                }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (g == generation) iload = false
                }
            })
        }
        if (rewarded == null && !rload) {
            rload = true
            RewardedAd.load(activity, "ca-app-pub-3940256099942544/5224354917",
                AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    if (g == generation) { rload = false; rewarded = ad; rewardedLoadedAt = now(); reportReward() }
                }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (g == generation) { rload = false; reportReward() }
                }
            })
        }
    }

    /**
     * True only on the result screen with a fresh rewarded ad and ready() satisfied.
     */
    private fun reportReward() {
        rewardState?.invoke(
            screen == "result" && ready() && rewarded != null && valid(rewardedLoadedAt)
        )
    }

    /**
     * next runs exactly once, either at once when any gate fails or through finishInterstitial().
     * The gates are result screen, a fresh ad, at least four completions, five minutes of
     * foreground time, fewer than three ads on the current UTC day and eight minutes since the
     * last ad. For example, a third ad today makes count 3 and skips the ad. A last value in the
     * future after a clock change skips the spacing check.
     */
    fun interstitialThen(next: () -> Unit) {
        val ad = interstitial
        val today = day()
        val storedDay = prefs.getString("day", "")
        val count = if (storedDay == today) prefs.getInt("shown", 0) else 0
        val last = prefs.getLong("last", 0L)
        val total = foreground + if (active) now() - resumedAt else 0L
        if (!ready() || screen != "result" || ad == null || !valid(interstitialLoadedAt) ||
            prefs.getInt("completions", 0) < 4 ||
            total < 300_000L || count >= 3 ||
            (last > 0L && System.currentTimeMillis() >= last &&
                System.currentTimeMillis() - last < 480_000L)) { next(); return }
        // The ad is consumed before showing, and full keeps banners and consent work off while it
        // is on screen.
        interstitial = null
        full = true
        removeBanner()
        val done = AtomicBoolean(false)
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                // The daily count and timestamp advance only when the ad actually appears.
                prefs.edit().putString("day", today).putInt("shown", count + 1)
                    .putLong("last", System.currentTimeMillis()).apply()
            }
            override fun onAdDismissedFullScreenContent() { finishInterstitial(done, next) }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                finishInterstitial(done, next)
            }
        }
        try { ad.show(activity) } catch (e: Exception) { finishInterstitial(done, next) }
    }

    /**
     * done keeps dismissal, show failure and a thrown exception from finishing twice. After
     * destroy(), next is not called.
     */
    private fun finishInterstitial(done: AtomicBoolean, next: () -> Unit) {
        if (done.compareAndSet(false, true)) {
            full = false
            if (!disposed) { next(); refresh() }
        }
    }

    /**
     * Nothing is used up when the offer is unavailable. The caller is told at once and a new load
     * is attempted.
     */
    fun reward(onEarned: () -> Unit, onUnavailable: () -> Unit) {
        val ad = rewarded
        if (!ready() || screen != "result" || ad == null || !valid(rewardedLoadedAt)) {
            onUnavailable()
            preload()
            return
        }
        rewarded = null
        full = true
        reportReward()
        val earned = AtomicBoolean(false)
        val done = AtomicBoolean(false)
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                finishReward(done, earned, onEarned, onUnavailable)
            }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                finishReward(done, earned, onEarned, onUnavailable)
            }
        }
        // The reward callback only records that the reward was earned. The outcome is delivered
        // when the ad is dismissed or fails to show.
        try { ad.show(activity) { earned.compareAndSet(false, true) } } catch (e: Exception) {
            finishReward(done, earned, onEarned, onUnavailable)
        }
    }

    /**
     * Exactly one of onEarned or onUnavailable runs, then placements are refreshed.
     */
    private fun finishReward(done: AtomicBoolean, earned: AtomicBoolean,
                             onEarned: () -> Unit, onUnavailable: () -> Unit) {
        if (done.compareAndSet(false, true)) {
            full = false
            if (!disposed) {
                if (earned.get()) onEarned() else onUnavailable()
                refresh()
            }
        }
    }

    /**
     * For example, an ad loaded at 10,000ms is stale at 3,310,000ms because the difference equals
     * 55 minutes, which is not less than the limit.
     */
    private fun valid(loaded: Long) = now() - loaded < OFFER_CACHE_MILLIS

    /**
     * Uses UTC, so the daily interstitial count resets at UTC midnight rather than local midnight.
     */
    private fun day(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).run {
            timeZone = TimeZone.getTimeZone("UTC")
            format(Date())
        }

    private companion object {
        val OFFER_CACHE_MILLIS = 55L * 60L * 1000L
        const val TRAINING_FLIGHTS = 3
        const val TEST_DEVICE_ID = ""
    }
}
