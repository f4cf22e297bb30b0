package com.zenrolix.vinestride

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.launch

/** Step sources: Health Connect, today's steps per app, the phone's sensor, sync, history, phone setup. */
@Composable
fun SourcesScreen(app: AppState) = ScreenColumn {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumped after each permission answer, so the sources are read again.
    var checked by remember { mutableIntStateOf(0) }
    LaunchedEffect(checked) { app.recheck() }
    val activityPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { checked++ }
    val (sources, reload) = rememberLoad(app, checked, app.lastSyncAt) { HcSync.todaySources(context).orEmpty() }
    val error = remember { mutableStateOf<String?>(null) }
    val done = remember { mutableStateOf(false) }

    BackRow { app.page = null }
    Text("Step sources", style = MaterialTheme.typography.headlineMedium)
    VCard {
        HealthConnectStatus(app) { checked++ }
        HistoryPriming(app)
    }
    VCard {
        Text("Today by app", style = MaterialTheme.typography.titleMedium)
        LoadBox(sources, reload) { list ->
            if (list.isEmpty()) Text("No steps from Health Connect today.", color = muted, fontSize = 14.sp)
            list.forEach { s ->
                Row {
                    Text(s.label, Modifier.weight(1f), maxLines = 1)
                    Text(fmt(s.steps), fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
    VCard {
        Text(StepSensor.LABEL, style = MaterialTheme.typography.titleMedium)
        val available = remember { StepSensor.available(context) }
        Text(
            when {
                !available -> "This phone has no step counter."
                app.sensorActive -> "Counting · ${fmt(StepSensor.today(context))} steps today"
                else -> "Needs the physical activity permission to count steps."
            },
            color = muted, fontSize = 14.sp,
        )
        if (available && !app.sensorActive) {
            SecondaryButton("Allow physical activity", { activityPermission.launch(Manifest.permission.ACTIVITY_RECOGNITION) }, Modifier.fillMaxWidth())
        }
    }
    VCard {
        Text("Sync", style = MaterialTheme.typography.titleMedium)
        Text(lastSyncedLabel(app.lastSyncAt.takeIf { it > 0 }?.let(Instant::ofEpochMilli)).replaceFirstChar { it.uppercase() }, color = muted, fontSize = 14.sp)
        PrimaryButton("Sync now", { scope.launch { syncSourceStatus(app, error, done) } }, loading = app.syncing)
        error.value?.let { Text(it, color = errorRed, fontSize = 14.sp) }
        if (done.value) Text(app.syncedMessage(), color = greenText, fontSize = 14.sp)
    }
    BackfillCard(app, showHistory = true)
    SecondaryButton("Phone setup", { app.page = Page.PhoneSetup }, Modifier.fillMaxWidth())
}

/** Health Connect's state and its connect or install button, as Sources and Settings show it. */
@Composable
fun HealthConnectStatus(app: AppState, onResult: (Boolean) -> Unit) {
    val connect = rememberHcConnect(app, onResult)
    Text("Health Connect", style = MaterialTheme.typography.titleMedium)
    Text(hcStatusText(app), color = muted, fontSize = 14.sp)
    if (app.hcStatus != null && !app.hcGranted) {
        PrimaryButton(if (app.hcAvailable) "Connect Health Connect" else "Install Health Connect", connect)
    }
}
