package com.zenrolix.vinestride

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun shareInvite(context: Context, group: WalkGroup) {
    shareText(context, "Walk with me in ${group.name} on Vine & Stride: ${group.inviteUrl}", "Share joining link")
}

@Composable
fun FamilySheets(app: AppState) {
    val context = LocalContext.current

    // Dismissal must reset the flag, or the sheet would reopen on the next recomposition.
    if (app.createFamilyOpen)
        ModalBottomSheet(onDismissRequest = { app.createFamilyOpen = false }, containerColor = cream) {
            Column(
                Modifier.padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("New group", style = MaterialTheme.typography.headlineMedium)
                CreateFamilyForm(app) { app.createFamilyOpen = false }
            }
        }

    // The sheet shows while inviteGroup is non-null. Both dismissal and Done clear it, which
    // closes the sheet.
    app.inviteGroup?.let { g ->
        ModalBottomSheet(onDismissRequest = { app.inviteGroup = null }, containerColor = cream) {
            Column(
                Modifier.padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(g.name, style = MaterialTheme.typography.headlineMedium)
                VCard {
                    // Selectable text so the link can be copied by hand as well as shared.
                    SelectionContainer { Text(g.inviteUrl, fontSize = 14.sp, color = burgundy) }
                }
                PrimaryButton("Share link", { shareInvite(context, g) })
                SecondaryButton("Done", { app.inviteGroup = null }, Modifier.fillMaxWidth())
            }
        }
    }
}

// ─── Group progress bar ──────────────────────────────────────────────────────
@Composable
private fun GroupBar(week: GroupWeek) {
    // The divisor is raised to at least 1 so a zero target cannot divide by zero. The result is
    // clamped so overshoot fills the bar: 12000 / 10000 = 1.2 is shown as 1.0.
    val animatedPct = animateFromZero((week.steps.toFloat() / week.target.coerceAtLeast(1)).coerceIn(0f, 1f))
    // Compares against the raw target, not the raised divisor.
    val done = week.steps >= week.target
    VCard {
        Text("${week.steps} / ${week.target}", color = if (done) burgundy else MaterialTheme.colorScheme.onSurface)
        LinearProgressIndicator(progress = { animatedPct }, modifier = Modifier.fillMaxWidth())
    }
}
