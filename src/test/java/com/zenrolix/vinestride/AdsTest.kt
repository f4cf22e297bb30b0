/*
 * Drives the app under Robolectric to check its ads. After sign-up the age question must come
 * before any ad, and choosing under 13 keeps every ad away. Choosing adult records consent, shows
 * a banner that is swapped when the window narrows, and allows one sponsor video until five
 * minutes pass. Steps lean on AppTest's helpers, which settle the clocks after each tap.
 */
package com.zenrolix.vinestride

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AdsTest : AppTest() {
    /**
     * Flattens the view tree depth first, each view before its children, so the AdView can be
     * found among the window's views.
     */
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
        // Consent is asked for this age before ads start.
        assertEquals(AdAge.Adult, Prefs(ctx).adConsentAge)
        // Looks up the banner afresh on each call; single() fails on none or two, so the replaced
        // banner must be gone.
        val banner = { var shown: AdView? = null; scenario.onActivity { a -> shown = views(a.window.decorView).filterIsInstance<AdView>().single() }; shown!! }
        val first = banner()
        assertTrue(first.height > 0)
        // A narrower window brings a banner of its width in place of the first.
        scenario.onActivity { it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).run { layoutParams.width = 200; requestLayout() } }
        settle()
        assertNotSame(first, banner())
        assertTrue(banner().height > 0)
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
