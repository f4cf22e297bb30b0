/*
 * Renders the app's ad surfaces in Compose: a sponsor card, an adaptive inline banner and an
 * age-range privacy control. Each public entry point reads WalkingAds from LocalAds and renders
 * nothing when it is null. The card asks for an age range first. Once ads are ready, it shows the
 * banner and a button that loads or plays a sponsor video. The banner keeps one AdView per
 * measured width and loads it once. It destroys the view on disposal and forwards lifecycle pause
 * and resume to it.
 */
package com.zenrolix.vinestride

import android.util.Log
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

@Composable
fun SponsorCard() {
  val ads = LocalAds.current ?: return
  // Until an age range is chosen, only the choice buttons show and no ad is requested.
  if (ads.age == AdAge.Unknown) {
    VCard {
      Text("Ad privacy")
      Text(
        "Choose your age range before loading ads. No birthdate is collected.",
        color = muted,
        fontSize = 14.sp,
      )
      AdAgeChoices(ads)
    }
    return
  }
  // Even with an age chosen, nothing renders until ads report ready.
  if (!ads.ready) return
  VCard {
    Text("Advertisement · Test ads", color = muted, fontSize = 12.sp)
    SponsorBanner(ads)
    // Keyed on ads, so the video load starts on first composition and again only for a different
    // WalkingAds instance.
    LaunchedEffect(ads) { ads.loadVideo() }
    SecondaryButton(
      if (ads.videoReady) "Watch sponsor video" else "Load sponsor video",
      {
        // One button serves both steps: the first tap loads and a later tap shows. It is disabled
        // while loading, so repeat taps start no second load.
        if (ads.videoReady) ads.showVideo() else ads.loadVideo()
      },
      Modifier.fillMaxWidth(),
      enabled = !ads.videoLoading,
    )
    if (ads.videoLoading) Text("Loading video…", color = muted, fontSize = 12.sp)
    ads.message?.let { Text(it, color = muted, fontSize = 12.sp) }
  }
}

@Composable
private fun SponsorBanner(ads: WalkingAds) {
  val context = LocalContext.current
  val owner = LocalLifecycleOwner.current
  BoxWithConstraints(Modifier.fillMaxWidth()) {
    // Width in dp is truncated and kept at least 1, so 360.7 becomes 360. The size, the loaded
    // flag and the AdView are all remembered against it, so a width change builds a fresh banner.
    val width = maxWidth.value.toInt().coerceAtLeast(1)
    val size =
      remember(width) {
        AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, width)
      }
    val loaded = remember(width) { mutableStateOf(false) }
    val view =
      remember(width) {
        AdView(context).apply {
          adUnitId = ads.bannerId
          setAdSize(size)
          adListener =
            object : AdListener() {
              override fun onAdLoaded() {
                // Setting the remembered flag recomposes the AndroidView below at its full height.
                loaded.value = true
                Log.i("WalkingAds", "Banner loaded; demo=true")
              }

              override fun onAdFailedToLoad(error: LoadAdError) {
                loaded.value = false
                Log.w("WalkingAds", "Banner load: ${error.code}")
              }
            }
        }
      }
    DisposableEffect(view) {
      // The request is sent once per view, and the view is destroyed when the width changes or the
      // banner leaves composition.
      view.loadAd(ads.request())
      onDispose { view.destroy() }
    }
    // The observer is re-registered when the view or lifecycle owner changes, and the old one is
    // removed first.
    DisposableEffect(view, owner) {
      val observer =
        LifecycleEventObserver { _, event ->
          if (event == Lifecycle.Event.ON_PAUSE) view.pause()
          if (event == Lifecycle.Event.ON_RESUME) view.resume()
        }
      owner.lifecycle.addObserver(observer)
      onDispose { owner.lifecycle.removeObserver(observer) }
    }
    // Keep the banner collapsed until an ad has actually loaded; keyed on the view, so a new
    // AdView replaces the old one on screen.
    key(view) {
      AndroidView(
        factory = { view },
        modifier = if (loaded.value) Modifier.fillMaxWidth() else Modifier.fillMaxWidth().height(0.dp),
      )
    }
  }
}

@Composable
fun AdPrivacyButton() {
  val ads = LocalAds.current ?: return
  val open = remember { mutableStateOf(false) }
  TextButton({ open.value = true }) { Text("Ad age range: ${ads.age.label}") }
  // The consent button appears only when privacyRequired is true.
  if (ads.privacyRequired) TextButton(ads::showPrivacy) { Text("Ad consent") }
  if (open.value) {
    AlertDialog(
      { open.value = false },
      confirmButton = {},
      dismissButton = { TextButton({ open.value = false }) { Text("Done") } },
      title = { Text("Ad privacy") },
      text = { Column { AdAgeChoices(ads) } },
    )
  }
}

@Composable
private fun AdAgeChoices(ads: WalkingAds) {
  // Only these three ranges are offered, so Unknown can never be chosen back.
  listOf(AdAge.Under13, AdAge.Teen, AdAge.Adult).forEach {
    SecondaryButton(it.label, { ads.chooseAge(it) }, Modifier.fillMaxWidth())
  }
}
