// Stand-in for Google Mobile Ads' interstitial (see ../MobileAds.kt): loads at once; shows a placeholder.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.main
import com.google.android.gms.ads.showPlaceholder

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) = showPlaceholder(activity, fullScreenContentCallback)

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            // The ad unit and request are ignored and loading never fails, unlike the real SDK,
            // which fetches an ad and may call onAdFailedToLoad.
            main.post { callback.onAdLoaded(InterstitialAd()) }
        }
    }
}
