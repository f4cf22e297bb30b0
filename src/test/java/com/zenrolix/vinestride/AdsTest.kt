package com.zenrolix.vinestride

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AdsTest : AppTest() {
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun ageGateFirstAndNoAdsUnder13() {
        signUp()
        launch()
        see("Choose your age range before loading ads.")
        see("13 to 17")
        seeNone("Advertisement")
        seeNone("sponsor video")
        scrollTap("Under 13")
        seeNone("Choose your age range")
        seeNone("Advertisement")
        seeNone("sponsor video")
    }

    @Test
    fun adultGetsBannerAndOneSponsorVideoPerFiveMinutes() {
        signUp()
        launch()
        scrollTap("18 or over")
        see("Advertisement · Test ads")
        scenario.onActivity { a ->
            val banner = views(a.window.decorView).filterIsInstance<AdView>().single()
            assertTrue(banner.height > 0)
        }
        // The card loads a video on its own; the button then shows it.
        scrollTap("Watch sponsor video")
        val video = ShadowDialog.getLatestDialog()
        assertTrue(video.isShowing)
        video.dismiss()
        settle()
        scrollTap("Load sponsor video")
        see("Another video is available a little later.")
        seeNone("Watch sponsor video")
        // Five minutes on, another loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        scrollTap("Load sponsor video")
        see("Watch sponsor video")
    }
}
