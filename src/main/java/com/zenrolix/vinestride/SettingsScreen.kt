package com.zenrolix.vinestride

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.PermissionController
import kotlinx.coroutines.launch

/** Settings: daily goal, auto-sync, notifications, ads, safety, updates, profile, privacy, sign out. */
@Composable
fun SettingsScreen(app: AppState) = ScreenColumn {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    BackRow { app.page = null }
    Text("Settings", style = MaterialTheme.typography.headlineMedium)

    // Daily goal: the current goal, else the loaded profile's, else 10,000.
    val goal = remember { mutableIntStateOf(app.goal ?: (app.me as? Load.Ready)?.value?.goalSteps?.takeIf { it > 0 } ?: 10_000) }
    var goalText by remember { mutableStateOf(goal.intValue.toString()) }
    val goalBusy = remember { mutableStateOf(false) }
    val goalError = remember { mutableStateOf<String?>(null) }
    VCard {
        Text("Daily goal", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            goalText, { goalText = it.filter(Char::isDigit); goal.intValue = goalText.toIntOrNull() ?: 0 },
            label = { Text("Steps a day") }, singleLine = true, colors = fieldColors(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        PrimaryButton("Save goal", { scope.launch { saveGoalAndReload(context, app, goalBusy, goal, goalError) } }, loading = goalBusy.value)
        goalError.value?.let { Text(it, color = errorRed, fontSize = 14.sp) }
    }

    // Auto-sync needs Health Connect's background read; the launcher's result turns it on.
    val backgroundLauncher = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
        if ("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND" in granted) app.updateAutoSync(true)
    }
    // Notifications are asked for once, when they first matter (they follow automatic syncs); later
    // the system settings decide.
    val notifyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    var notifyOn by remember { mutableStateOf(app.prefs.notifyOn) }
    val askNotify = {
        if (notifyOn && !app.prefs.notifyAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.prefs.notifyAsked = true
            notifyLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    VCard { HealthConnectStatus(app) {} }
    VCard {
        SwitchRow("Auto-sync", "Sends your steps every 6 hours, even when the app is closed.", app.autoSync) { on ->
            if (on) { askNotify(); scope.launch { enableBackgroundSync(context, app, backgroundLauncher) } } else app.updateAutoSync(false)
        }
        SwitchRow("Notifications", "Goal reached and the Monday recap.", notifyOn) { on ->
            notifyOn = on
            app.prefs.notifyOn = on
            askNotify()
        }
    }

    VCard {
        Text("Ads", style = MaterialTheme.typography.titleMedium)
        AdPrivacyButton()
    }
    SafetySettings(app)

    val checking = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    VCard {
        Text("App updates", style = MaterialTheme.typography.titleMedium)
        val update = app.update
        when {
            update != null -> {
                Text("Version ${update.versionName} is available.")
                PrimaryButton("Download update", { openUrl(context, update.url) })
            }
            failed.value -> Text("Could not check for updates. Please try again.", color = errorRed, fontSize = 14.sp)
            app.updateCheckedAt > 0 -> Text("No newer version found · checked ${shortTime(app.updateCheckedAt)}", color = muted, fontSize = 14.sp)
        }
        SecondaryButton(if (checking.value) "Checking…" else "Check for updates", {
            if (!checking.value) { checking.value = true; scope.launch { checkVersionStatus(app, failed, checking) } }
        }, Modifier.fillMaxWidth())
    }

    SecondaryButton("Edit profile", { app.openEditProfile() }, Modifier.fillMaxWidth())
    TextButton({ openUrl(context, PRIVACY_URL) }) { Text("Privacy policy", color = burgundy) }
    SecondaryButton("Sign out", { app.signOut() }, Modifier.fillMaxWidth())
}

@Composable
private fun SwitchRow(title: String, text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(text, color = muted, fontSize = 13.sp)
        }
        Switch(checked, onChange)
    }
}
