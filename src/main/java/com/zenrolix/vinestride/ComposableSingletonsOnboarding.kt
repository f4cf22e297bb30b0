/*
 * Holds fixed onboarding content as composable lambdas stored in object fields, so every screen
 * that passes one into a slot gets the same instance rather than a new lambda on each
 * recomposition. Lambdas with a RowScope receiver fit row-based slots such as button content, and
 * the ColumnScope ones fill column-based cards. The text is fixed, and the colours come from the
 * shared values cream, burgundy and muted.
 */
package com.zenrolix.vinestride

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas for the onboarding screens: button labels, field texts and the data-use cards.
 */
internal object ComposableSingletonsOnboarding {
    /**
     * The hint says an empty field joins the community group, so this wording must match how the
     * join flow treats blank input.
     */
    val joinLinkHint: @Composable () -> Unit = {
        Text(text = "Paste the link a friend sent you. Leave it empty to join the community group.")
    }

    val joinLinkLabel: @Composable () -> Unit = {
        Text(text = "Joining link or code")
    }

    /**
     * This label is drawn in cream while the other labels use burgundy, so its container needs a
     * colour that contrasts with cream.
     */
    val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Try again", color = cream, fontWeight = FontWeight.SemiBold)
    }

    val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Close", color = burgundy, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Stacks a title, the main explanation and a muted note in the caller's column. The text makes
     * promises about uploads and ads that must stay true.
     */
    val whyCard: @Composable ColumnScope.() -> Unit = {
        Text(text = "Why", style = MaterialTheme.typography.titleMedium)
        Text(text = "Your daily totals are uploaded to your Vine & Stride profile so the groups you join can see the walking leaderboard. The community Vineyard walkers group is shown on the public leaderboard.", fontSize = 14.sp)
        Text(text = "Health data is never sent to advertisers. The app includes a labelled banner and an optional sponsor video. Google AdMob receives technical data to deliver ads.", fontSize = 14.sp, color = muted)
    }

    /**
     * The six-hour background read and the one-time past import are stated to users, so changing
     * either behaviour means updating this text.
     */
    val whatWeReadCard: @Composable ColumnScope.() -> Unit = {
        Text(text = "What we read", style = MaterialTheme.typography.titleMedium)
        Text(text = "Your steps and walking distance, including past walks and hourly totals when available. Never heart rate or workouts.", fontSize = 15.sp)
        Text(text = "If you turn on auto-sync, we also read them in the background about every 6 hours.", fontSize = 14.sp, color = muted)
        Text(text = "If you allow past data, we also import all your daily step totals, and hourly ones where your phone recorded them, once.", fontSize = 14.sp, color = muted)
    }

    val signInLabel: @Composable RowScope.() -> Unit = {
        Text(text = "I already walk \u2014 sign in", color = burgundy, fontWeight = FontWeight.SemiBold)
    }

    val skipLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Skip for now", color = burgundy, fontWeight = FontWeight.SemiBold)
    }

    val privacyPolicyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Read the privacy policy", color = burgundy, fontWeight = FontWeight.SemiBold)
    }
}
