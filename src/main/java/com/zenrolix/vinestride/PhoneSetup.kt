package com.zenrolix.vinestride

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.launch

@Composable
fun PhoneSetupScreen(app: AppState, onDone: () -> Unit) = ScreenColumn {
    PhoneSetupContent(app, "Done", onDone) { app.page = null }
}

/** Phone setup checklist for the chosen brand; [ctaText] finishes, [onBack] (when given) shows Back. */
@Composable
fun PhoneSetupContent(app: AppState, ctaText: String, onDone: () -> Unit, onBack: (() -> Unit)?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var brand by rememberSaveable { mutableStateOf(phoneBrand()) }
    val activityChecks = remember { mutableIntStateOf(0) }
    val sensorChecks = remember { mutableIntStateOf(0) }
    val syncDone = remember { mutableIntStateOf(0) }
    val syncFailed = remember { mutableStateOf<String?>(null) }
    var check by remember { mutableStateOf<PhoneCheck?>(null) }
    val hcConnect = rememberHcConnect(app) { ok -> scope.launch { activityCheck(app, ok, activityChecks) } }
    val activityPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        scope.launch { activityCheck(app, ok, activityChecks) }
    }
    LaunchedEffect(Unit) { sensorCheck(app, sensorChecks) }
    // Each finished check, permission answer, sync or return to the app reads the phone again.
    LaunchedEffect(activityChecks.intValue, sensorChecks.intValue, syncDone.intValue, app.resumeTick) {
        check = PhoneCheck(
            HcSync.todaySources(context).orEmpty(),
            StepSensor.today(context),
            HcSync.sensorFallbackNeeded(context),
            context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true,
        )
    }
    val permitted = remember(activityChecks.intValue) { StepSensor.permitted(context) }
    val synced = syncDone.intValue > 0 && syncFailed.value == null
    val steps = listOfNotNull(
        SetupStep(
            "Health Connect",
            hcStatusText(app) + if (brand == Brand.Samsung) "\nSamsung Health \u203a Settings \u203a Health Connect \u203a allow Steps." else "",
            app.hcAvailable && app.hcGranted,
            if (app.hcStatus == null) null else if (app.hcAvailable) "Connect" else "Install",
            hcConnect,
        ),
        if (!StepSensor.available(context)) null else SetupStep(
            "Step counter",
            "Allow physical activity so this phone's sensor counts steps when Health Connect has none.",
            permitted, "Allow", { activityPermission.launch(Manifest.permission.ACTIVITY_RECOGNITION) },
        ),
        SetupStep(
            "Battery and autostart",
            batteryTip(brand), check?.batteryUnrestricted == true, "Open settings",
            { runCatching { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))) } },
        ),
        SetupStep(
            "Phone check",
            check?.let { c ->
                (c.sources.map { "${it.label}: ${fmt(it.steps)}" } + "${StepSensor.LABEL}: ${fmt(c.sensorToday)}").joinToString("\n") +
                    if (c.fallbackNeeded) "\nThe sensor counts for Health Connect." else ""
            } ?: "Checking\u2026",
            check != null && app.canSync, "Check again", { scope.launch { sensorCheck(app, sensorChecks) } },
        ),
        SetupStep(
            "Sync",
            syncFailed.value ?: if (synced) app.syncedMessage()
            else lastSyncedLabel(app.lastSyncAt.takeIf { it > 0 }?.let(Instant::ofEpochMilli)).replaceFirstChar { it.uppercase() },
            synced, if (app.syncing) "Syncing\u2026" else "Sync now", { scope.launch { sourcesSync(app, syncFailed, syncDone) } },
        ),
    )

    if (onBack != null) TextButton(onBack, content = ComposableSingletonsPhoneSetup.backButtonContent)
    Text("Phone setup", style = MaterialTheme.typography.headlineMedium)
    Text("A few checks so your steps keep syncing. Pick your phone:", color = ink, fontSize = 15.sp)
    TabRow(Brand.entries, brand, Brand::label) { brand = it }
    VCard { steps.forEach { SetupStepRow(it) } }
    PrimaryButton(ctaText, onDone)
}

@Composable
private fun SetupStepRow(step: SetupStep) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(if (step.done) VIcons.check else VIcons.alert, null, Modifier.size(20.dp), tint = if (step.done) green else amber)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(step.title, fontWeight = FontWeight.SemiBold)
            Text(step.path, color = muted, fontSize = 13.sp)
        }
        if (!step.done && step.cta != null && step.action != null) TextButton(step.action) { Text(step.cta, color = burgundy) }
    }
}

// The brand this phone most likely is; the user can pick another.
private fun phoneBrand(): Brand = when {
    Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> Brand.Older
    Build.MANUFACTURER.equals("samsung", true) -> Brand.Samsung
    Build.MANUFACTURER.equals("oneplus", true) -> Brand.OnePlus
    Build.MANUFACTURER.equals("xiaomi", true) || Build.BRAND.equals("poco", true) -> Brand.Poco
    else -> Brand.Other
}

private fun batteryTip(brand: Brand): String = when (brand) {
    Brand.Samsung -> "Settings \u203a Apps \u203a Vine & Stride \u203a Battery \u203a Unrestricted."
    Brand.OnePlus -> "Settings \u203a Battery \u203a Vine & Stride \u203a Allow background activity."
    Brand.Poco -> "App info \u203a Autostart on, Battery saver \u203a No restrictions."
    Brand.Other -> "App info \u203a Battery \u203a Unrestricted."
    Brand.Older -> "App info \u203a Battery \u203a Don't optimise. The step counter counts for you."
}
