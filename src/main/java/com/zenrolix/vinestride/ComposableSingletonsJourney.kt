/*
 * Holds one shared composable lambda that passes its JourneyData argument straight to JourneyBody.
 */
package com.zenrolix.vinestride

import androidx.compose.runtime.Composable

/** `Journey.kt` `@Composable` lambda bodies. */
internal object ComposableSingletonsJourney {

    val journeyBody: @Composable (JourneyData) -> Unit = { d -> JourneyBody(d) }
}
