/*
 * Composition local for an optional WalkingAds; reads without a provider get null.
 */
package com.zenrolix.vinestride

import androidx.compose.runtime.staticCompositionLocalOf

val LocalAds = staticCompositionLocalOf<WalkingAds?> { null }
