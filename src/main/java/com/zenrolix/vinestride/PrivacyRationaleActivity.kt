/*
 * Shows the privacy rationale in Compose under VineTheme, with light cream system bars, and
 * finishes the activity when the screen asks to go back.
 */
package com.zenrolix.vinestride

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.toArgb

/**
 * The health-data privacy rationale screen. Closes when the user goes back.
 */
class PrivacyRationaleActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // One light style, built from cream for both its colours, serves the status and navigation
        // bars so they match.
        val bar = SystemBarStyle.light(cream.toArgb(), cream.toArgb())
        enableEdgeToEdge(statusBarStyle = bar, navigationBarStyle = bar)

        setContent {
            VineTheme {
                // The activity's own finish is passed as the back callback, so going back closes
                // this activity.
                PrivacyRationale(onBack = ::finish)
            }
        }
    }
}
