// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served here and is an ad
// service, not rebuilt: the members the app calls. Ads are plain placeholders: a banner is a labelled
// view that reports loaded, a sponsor video is a dialog that reports shown and, when closed, dismissed.
package com.google.android.gms.ads

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

internal val main = Handler(Looper.getMainLooper())

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /**
         * The height is fixed at 50 in this stub, while the SDK works out an adaptive height for
         * the device and width.
         */
        fun getCurrentOrientationInlineAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

class AdRequest private constructor(val extras: Map<Class<*>, Bundle>) {
    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()
        fun addNetworkExtrasBundle(adapter: Class<*>, bundle: Bundle) = apply { extras[adapter] = bundle }
        fun build() = AdRequest(extras)
    }
}

/** The banner: a labelled placeholder view. */
class AdView(context: Context) : TextView(context) {
    var adUnitId = ""
    var adListener = AdListener()
    private var destroyed = false

    init {
        text = "Sponsor banner"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.rgb(0xE8, 0xD9, 0xA8))
        setTextColor(Color.rgb(0x3A, 0x1A, 0x24))
    }

    fun setAdSize(size: AdSize) {
        minHeight = (size.height * resources.displayMetrics.density).toInt()
    }

    fun loadAd(request: AdRequest) {
        // Always reports loaded unless destroyed, without any request; the SDK fetches an ad and
        // can call onAdFailedToLoad.
        main.post { if (!destroyed) adListener.onAdLoaded() }
    }

    /**
     * Pause and resume do nothing in this stub, unlike the SDK, where they pause and resume the
     * ad's processing.
     */
    fun pause() {}
    fun resume() {}
    fun destroy() { destroyed = true }
}

class RequestConfiguration private constructor(val maxAdContentRating: String, val tagForUnderAgeOfConsent: Int) {
    fun toBuilder() = Builder(maxAdContentRating, tagForUnderAgeOfConsent)

    class Builder(private var rating: String = "", private var underAge: Int = -1) {
        fun setMaxAdContentRating(value: String) = apply { rating = value }
        fun setTagForUnderAgeOfConsent(value: Int) = apply { underAge = value }
        fun build() = RequestConfiguration(rating, underAge)
    }

    companion object {
        const val MAX_AD_CONTENT_RATING_G = "G"
        const val TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0
        const val TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1
    }
}

object MobileAds {
    private var configuration = RequestConfiguration.Builder().build()

    fun getRequestConfiguration() = configuration
    fun setRequestConfiguration(value: RequestConfiguration) { configuration = value }

    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        main.post { listener.onInitializationComplete(InitializationStatus()) }
    }
}

/** Shows the placeholder video in a dialog; closing it dismisses the video. */
internal fun showPlaceholder(activity: Activity, callback: FullScreenContentCallback?) {
    val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    dialog.setContentView(TextView(activity).apply {
        text = "Sponsor video\n\nTap to close"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setOnClickListener { dialog.dismiss() }
    })
    dialog.setOnShowListener { callback?.onAdShowedFullScreenContent() }
    dialog.setOnDismissListener { callback?.onAdDismissedFullScreenContent() }
    dialog.show()
}
