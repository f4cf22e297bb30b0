package com.zenrolix.vinestride

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.time.ZoneId

/**
 * The live combined step total for today across every source that's on, plus when it
 * was last observed by the source the total came from. Returns null when neither
 * Health Connect nor the step sensor is on, or when the read fails.
 */
internal suspend fun loadTodayTotal(context: Context): LiveSteps? = withContext(Dispatchers.IO) {
    val sensorOn = HcSync.useSensor(context)
    val hcOn = HcSync.hasPermissions(context)
    if (!hcOn && !sensorOn) null else try {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val client = if (hcOn) HealthConnectClient.getOrCreate(context) else null
        // hc stays null when Health Connect permissions are missing, leaving dayTotal to rely on
        // the sensor.
        val hc = client?.let { HcSync.readDay(it, today, zone) }
        // Feed the hourly tracker while Health Connect is readable.
        if (hc != null) HourWatch.record(context, hc.steps)
        val total = HcSync.dayTotal(hc, if (sensorOn) StepSensor.today(context) else null)
        // Newest sighting, per the source the total actually came from.
        val observedAt = when (total.source) {
            // The observed time follows whichever source dayTotal picked, not whichever read ran.
            StepSource.HealthConnect -> client?.let { HcSync.newestRecordEnd(it, today, zone) }
            // A stored time of zero or below means no sighting yet, so it becomes null.
            StepSource.Sensor -> Prefs(context).sensorLastAt.takeIf { it > 0 }
            StepSource.None -> null
        }
        LiveSteps(total, observedAt)
    } catch (e: Exception) { null }
}
