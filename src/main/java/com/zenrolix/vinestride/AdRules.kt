/*
 * Ad rules over AdAge: key lookup, consent reuse and sponsor-video spacing.
 */
package com.zenrolix.vinestride

/**
 * A null or unmatched key falls back to Unknown.
 */
fun adAgeFromKey(key: String?): AdAge = AdAge.entries.find { it.key == key } ?: AdAge.Unknown

fun canReuseAdConsent(age: AdAge, previous: AdAge): Boolean = age.adsAllowed && age == previous

/**
 * Needs 300000 ms since lastShown, so 299999 ms gives false; a null lastShown always allows.
 */
fun canShowSponsorVideo(now: Long, lastShown: Long?): Boolean =
    lastShown == null || now - lastShown >= 5 * 60 * 1000
