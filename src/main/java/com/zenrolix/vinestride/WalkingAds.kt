/*
 * Runs the ad consent flow and a sponsor video for one activity, and exposes their progress as
 * Compose state. start asks the consent service for an update and shows the consent form where
 * needed. Only once ads may be requested does it call initialize, and that completion sets ready.
 * loadVideo needs ready and caches one interstitial. showVideo hands that ad over once, or reloads
 * when it is stale or not yet allowed. close sets closed, after which the load, consent and
 * initialization callbacks drop their results.
 */
package com.zenrolix.vinestride

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

class WalkingAds(private val activity: Activity) {
    private val prefs = Prefs(activity)
    private val consent = UserMessagingPlatform.getConsentInformation(activity)
    private var video: InterstitialAd? = null
    /**
     * Elapsed-realtime milliseconds at which the cached video loaded; both loadVideo and showVideo
     * compare it against one hour.
     */
    private var loadedAt = 0L
    /**
     * Null until a video first appears on screen; it is passed to canShowSponsorVideo together
     * with the current time.
     */
    private var lastShown: Long? = null
    /**
     * Lets initialize run at most once per instance, even when both consent paths reach it.
     */
    private var started = false
    private var closed = false
    /**
     * True from show until dismissal or a show failure; while set, it blocks loading and a second
     * show.
     */
    private var showing = false
    /**
     * Read from prefs once, at construction, so this instance keeps its age even after chooseAge
     * stores a new one.
     */
    val age: AdAge = prefs.adAge
    var ready by mutableStateOf(false)
        private set
    var privacyRequired by mutableStateOf(false)
        private set
    var videoReady by mutableStateOf(false)
        private set
    var videoLoading by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    val bannerId = "ca-app-pub-3940256099942544/9214589741"
    private val videoId = "ca-app-pub-3940256099942544/1033173712"

    fun start() {
        // Without ads allowed for this age, no consent request is made and initialize is never
        // reached from here.
        if (!age.adsAllowed) return
        val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(age.underConsentAge).build()
        // The form shows only where one is required; a failed update keeps the consent stored for this age.
        consent.requestConsentInfoUpdate(activity, params, { startConsentForm(this) }) {
            onConsentUpdateFailed(this, canReuseAdConsent(age, prefs.adConsentAge), it)
        }
    }

    fun chooseAge(value: AdAge) {
        // Stores the choice and clears the age under which consent was recorded. The activity is
        // then recreated, because age is fixed per instance.
        if (!closed && value != AdAge.Unknown) {
            prefs.adAge = value
            prefs.adConsentAge = AdAge.Unknown
            activity.recreate()
        }
    }

    private fun initialize() {
        if (started || closed) return
        started = true
        // The G rating cap and the under-age tag are set before MobileAds starts, so later
        // requests carry them.
        MobileAds.setRequestConfiguration(
            MobileAds.getRequestConfiguration().toBuilder()
                .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                .setTagForUnderAgeOfConsent(if (age.underConsentAge) RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE else RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
                .build(),
        )
        MobileAds.initialize(activity.applicationContext) {
            // Setting ready is posted to the UI thread and skipped once this instance is closed.
            activity.runOnUiThread { if (!closed) ready = true }
        }
    }

    fun request(): AdRequest {
        // Every request carries the npa=1 AdMob adapter extra, which asks for non-personalized
        // ads.
        val extras = Bundle().apply { putString("npa", "1") }
        return AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
    }

    fun loadVideo() {
        if (!ready || closed || showing || videoLoading) return
        // A loaded video is kept for one hour
        if (videoReady && SystemClock.elapsedRealtime() - loadedAt < 3600000L) return
        video = null
        videoReady = false
        val now = SystemClock.elapsedRealtime()
        // This is checked before any request is made, so no ad loads while another video is not
        // yet allowed, and the user sees why.
        if (!canShowSponsorVideo(now, lastShown)) {
            message = "Another video is available a little later."
            return
        }
        videoLoading = true
        message = null
        InterstitialAd.load(
            activity,
            videoId,
            request(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // A result that arrives after close is discarded, so a closed instance holds
                    // no ad.
                    if (closed) return
                    video = ad
                    loadedAt = SystemClock.elapsedRealtime()
                    videoReady = true
                    videoLoading = false
                    Log.i("WalkingAds", "Video loaded; demo=true")
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (closed) return
                    videoLoading = false
                    message = "No video available. Try again later."
                    Log.w("WalkingAds", "Video load: ${error.code}")
                }
            },
        )
    }

    fun showVideo() {
        // The cached ad is single use: it is cleared before show, so a second tap does nothing
        // until a reload.
        val ad = video ?: return
        if (closed || showing || activity.isFinishing || activity.isDestroyed) return
        val now = SystemClock.elapsedRealtime()
        // A stale or too-early ad is dropped and loadVideo runs again, which either reloads or
        // sets the wait message.
        if (!canShowSponsorVideo(now, lastShown) || now - loadedAt >= 3600000L) {
            video = null
            videoReady = false
            loadVideo()
            return
        }
        video = null
        videoReady = false
        showing = true
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                // lastShown is stamped when the ad appears rather than when show is called, so a
                // failed show does not count.
                lastShown = SystemClock.elapsedRealtime()
                Log.i("WalkingAds", "Video shown")
            }

            override fun onAdDismissedFullScreenContent() {
                showing = false
                message = null
                Log.i("WalkingAds", "Video dismissed")
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                showing = false
                message = "Video could not open. Try again later."
                Log.w("WalkingAds", "Video show: ${error.code}")
            }
        }
        ad.show(activity)
    }

    fun showPrivacy() = UserMessagingPlatform.showPrivacyOptionsForm(activity) { error ->
        if (error != null) message = "Ad privacy options could not open. Try again later."
        // ready follows the new consent state, and the cached video is dropped because it was
        // loaded under the earlier choices.
        ready = consent.canRequestAds()
        video = null
        videoReady = false
        // Only a successful form recreates the activity, and never after close.
        if (error == null && !closed) activity.recreate()
    }

    fun close() {
        // closed is never reset, so this instance cannot initialize again or change its age.
        closed = true
        ready = false
        video = null
        videoReady = false
    }

    private fun onConsentUpdateFailed(ads: WalkingAds, proceed: Boolean, error: FormError) {
        Log.w("WalkingAds", "Consent update: ${error.errorCode}")
        // Even on failure, the privacy-options flag is refreshed. Ads start only if the caller
        // allowed reuse of stored consent and the consent service still allows requests.
        ads.privacyRequired = ads.consent.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
        if (proceed && ads.consent.canRequestAds()) ads.initialize()
    }

    private fun startConsentForm(ads: WalkingAds) {
        if (ads.closed) return
        // Records the age under which consent is being gathered; a later failed update reads it
        // back as adConsentAge.
        ads.prefs.adConsentAge = ads.age
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(ads.activity) { error ->
            if (ads.closed) return@loadAndShowConsentFormIfRequired
            ads.privacyRequired = ads.consent.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
            error?.let { Log.w("WalkingAds", "Consent form: ${it.errorCode}") }
            if (ads.consent.canRequestAds()) ads.initialize()
        }
    }

}
