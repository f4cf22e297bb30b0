package com.zenrolix.vinestride

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.PermissionController

// Hint that the app can also import past walks.
@Composable
fun HistoryPriming(app: AppState) {
    // Only shown where past data can be read but access is not granted yet.
    if (app.hcHistoryAvailable && (!app.hcHistoryGranted)) {
        Text("Also lets the app import your past walks, all of it.", fontSize = 13.sp, color = muted)
    }
}

// Renders the backfill card for whichever state the import is in.
// The Limited and Done states only show when showHistory is set.
@Composable
fun BackfillCard(app: AppState, showHistory: Boolean) {
    // Whatever the permission result, the app state re-checks it.
    val launcher = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) {
        // The result set is ignored; onHistoryResult re-reads the grant itself, so a denial or a
        // back press leaves the card as it was.
        app.onHistoryResult()
    }
    val b = app.backfill
    // Idle draws nothing, so the card takes no space at all.
    if (b == BackfillUi.Idle) {
        // Nothing to show while idle.
    } else if (b is BackfillUi.Running) {
        // The spoken description gives the fraction as a whole percent, truncated: 0.456 reads as
        // "45 percent".
        VCard(Modifier.semantics { contentDescription = "${b.text}, ${(b.fraction * 100).toInt()} percent" }) {
            Text("Importing your history", style = MaterialTheme.typography.titleMedium, fontSize = 17.sp)
            Text(b.text, fontSize = 13.sp, color = muted)
            GrowBar(b.fraction, gold, burgundy.copy(alpha = 0.1f), height = 8.dp)
        }
    } else if (b is BackfillUi.Paused) {
        VCard {
            Text("History import paused", style = MaterialTheme.typography.titleMedium, fontSize = 17.sp)
            // The message is followed directly by this sentence, so it should end with its own
            // punctuation.
            Text(b.message + " It continues from where it stopped.", fontSize = 13.sp, color = muted)
            // Passing true resumes the import rather than starting it over.
            SecondaryButton("Resume import", { app.startBackfill(true) }, Modifier.fillMaxWidth())
        }
    } else if (b == BackfillUi.Limited) {
        // Limited and Done are only drawn when the caller asks for history; Running and Paused
        // always show.
        if (showHistory) {
            VCard {
                Text("History", style = MaterialTheme.typography.titleMedium, fontSize = 17.sp)
                // Past-data access can only be asked for where Health
                // Connect supports it.
                if (app.hcHistoryAvailable) {
                    Text("Imported what Health Connect lets this app read: about the last 30 days. Allow access to past data to import all of it.", fontSize = 13.sp, color = muted)
                    if (!app.hcHistoryGranted) {
                        // The button hides once access is granted, leaving only the explanation.
                        SecondaryButton("Allow past data", { launcher.launch(setOf(HcSync.HISTORY_PERMISSION)) }, Modifier.fillMaxWidth())
                    }
                } else {
                    Text("Imported what Health Connect shares with this app: about the last 30 days. This version of Health Connect can't share older walks.", fontSize = 13.sp, color = muted)
                }
            }
        }
    } else if (b is BackfillUi.Done) {
        if (showHistory) {
            VCard { Text(b.text, fontSize = 13.sp, color = greenText) }
        }
    }
}
