/*
 * Unit checks on photo downsampling and scaling, the WebP choice, reuse of ad consent by age, the
 * sponsor video interval, and which update download URLs pass UpdateCheck.trusted.
 */
package com.zenrolix.vinestride

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun photosShrinkToTheLongEdge() {
        // The expected values step the sample size by the long edge: 4000 gives 4, 1024 gives 2,
        // 1023 gives 1, and a zero width gives 1.
        assertEquals(4, PhotoRules.sampleSize(4000, 3000))
        assertEquals(2, PhotoRules.sampleSize(1024, 700))
        assertEquals(1, PhotoRules.sampleSize(1023, 700))
        assertEquals(1, PhotoRules.sampleSize(0, 3000))
        // The longer edge is fitted to 512 keeping the ratio: 3000 × 4000 gives 384 × 512. A 5000
        // × 4 image keeps at least 1 px on its short side, and smaller images stay as they are.
        assertEquals(384 to 512, PhotoRules.scaledSize(3000, 4000))
        assertEquals(512 to 1, PhotoRules.scaledSize(5000, 4))
        assertEquals(300 to 200, PhotoRules.scaledSize(300, 200))
        assertEquals(false to true, PhotoRules.useLossyWebp(29) to PhotoRules.useLossyWebp(30))
    }

    @Test
    fun adConsentIsReusedOnlyForTheSameAllowedAge() {
        // Consent is reused only when the new age equals the stored one and that age is allowed;
        // under-13 and unknown ages never qualify.
        assertTrue(canReuseAdConsent(AdAge.Adult, AdAge.Adult))
        assertFalse(canReuseAdConsent(AdAge.Adult, AdAge.Teen))
        assertFalse(canReuseAdConsent(AdAge.Under13, AdAge.Under13))
        assertFalse(canReuseAdConsent(adAgeFromKey("bogus"), AdAge.Unknown))
        assertEquals(AdAge.Teen, adAgeFromKey("13to17"))
        val now = 10_000_000L
        // The video may show when none was shown before, or once at least 300,000 ms have passed.
        assertTrue(canShowSponsorVideo(now, null))
        assertFalse(canShowSponsorVideo(now, now - 299_999))
        assertTrue(canShowSponsorVideo(now, now - 300_000))
    }

    @Test
    fun updatesDownloadOnlyFromTheUpdateHostOverHttps() {
        assertTrue(UpdateCheck.trusted("https://updates.example/vine-stride-7.apk"))
        // Each URL fails for one reason: plain http, a subdomain, a longer host, user-info before
        // another host, a space in the path, or an empty string.
        listOf(
            "http://updates.example/vine-stride-7.apk", "https://dl.updates.example/a.apk",
            "https://updates.example.evil.test/a.apk", "https://updates.example@evil.test/a.apk",
            "https://updates.example/a b.apk", "",
        ).forEach { assertFalse(it, UpdateCheck.trusted(it)) }
    }
}
