package com.zenrolix.vinestride

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.time.LocalDate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import org.json.JSONObject

// The step-count fallback: this phone's hardware step counter
// (TYPE_STEP_COUNTER, a cumulative count since boot). Each recorded day is
// the steps taken since the previous reading, so the phone keeps its own
// small per-day buffer (days).
object StepSensor {
    // What this source is called when shown.
    const val LABEL = "This phone's sensor"

    /**
     * The buffer keeps 30 days: booking on the 30th of a month drops everything up to the last day
     * of the previous month.
     */
    private const val KEEP_DAYS = 30L

    private val lock = Mutex()

    // True if the device has a step-counter sensor at all.
    fun available(context: Context): Boolean =
        context.getSystemService(SensorManager::class.java)
            ?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null

    // The counter is only delivered while ACTIVITY_RECOGNITION is granted
    // (runtime permission on Android 10+).
    fun permitted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED

    fun active(context: Context): Boolean = available(context) && permitted(context)

    // The stored day buffer: steps credited per local day, kept for
    // KEEP_DAYS days. An unreadable blob reads as empty.
    fun days(context: Context): Map<LocalDate, Long> = runCatching {
        // Keys are ISO dates written by LocalDate.toString in record(), so LocalDate.parse reads
        // them back; any bad key or value empties the whole map.
        val obj = JSONObject(Prefs(context).sensorDays)
        obj.keys().asSequence().associate { LocalDate.parse(it) to obj.getLong(it) }
    }.getOrElse { emptyMap() }

    // Steps recorded for today on this phone's sensor.
    fun today(context: Context): Long = days(context)[LocalDate.now()] ?: 0L

    // Read the cumulative counter and credit the delta since the stored
    // baseline to today. The first reading only sets the baseline (nothing
    // is known about steps taken before the sensor was first read).
    suspend fun record(context: Context) {
        if (!active(context)) return
        // The reading, the days blob and the baseline form one read-modify-write; without the
        // lock, two overlapping calls could both credit the same delta, or book an older, smaller
        // reading after a newer one as a reboot.
        lock.withLock {
            val counter = readCounter(context) ?: return
            val prefs = Prefs(context)
            val updated = book(days(context), prefs.sensorLast, counter, LocalDate.now())
            prefs.sensorDays = JSONObject(updated.mapKeys { it.key.toString() }).toString()
            // The baseline moves only after the delta is booked against the old one.
            prefs.sensorLast = counter
            prefs.sensorLastAt = System.currentTimeMillis()
        }
    }

    // Forget the baseline: the next record() re-baselines on a fresh
    // reading instead of booking every step since the last one as today's.
    fun resetBaseline(context: Context) {
        val prefs = Prefs(context)
        // -1 is the "no baseline" marker that book() treats as a first reading.
        if (prefs.sensorLast >= 0) prefs.sensorLast = -1
    }

    // The counter semantics, pure: a counter below the baseline means the
    // boot epoch changed (reboot or re-assigned total) — the fresh count IS
    // the delta. No baseline yet books nothing. Entries older than the
    // buffer window are dropped.
    fun book(
        days: Map<LocalDate, Long>,
        last: Long,
        reading: Long,
        date: LocalDate,
    ): Map<LocalDate, Long> {
        // Example: baseline 1000 and reading 1250 books 250; a reading of 300 after a reboot books
        // 300.
        val delta = when {
            last < 0 -> 0L // first reading ever: baseline only
            reading >= last -> reading - last
            else -> reading // boot epoch changed: steps since boot
        }
        val updated = days.toMutableMap()
        // A zero delta adds no entry, so days without steps stay absent rather than 0.
        if (delta > 0) updated[date] = (updated[date] ?: 0L) + delta
        // Strictly newer than date minus 30 days, so exactly 30 days including today remain.
        return updated.filterKeys { it > date.minusDays(KEEP_DAYS) }
    }

    // One reading off the step counter, or null if the sensor is absent or
    // silent for 5 s. The listener is unregistered as soon as the event
    // lands or cancellation fires.
    private suspend fun readCounter(context: Context): Long? {
        val manager = context.getSystemService(SensorManager::class.java) ?: return null
        val sensor = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return null
        return withTimeoutOrNull(5_000) {
            suspendCancellableCoroutine { cont ->
                val listener = object : SensorEventListener {
                    override fun onSensorChanged(event: SensorEvent) {
                        // Unregister on the first event so only one reading is ever delivered.
                        manager.unregisterListener(this)
                        // An event can land after timeout or cancellation; resuming then would
                        // throw.
                        if (cont.isActive) cont.resume(event.values[0].toLong())
                    }
                    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
                }
                manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                // Covers the timeout path, where no event ever arrives to unregister.
                cont.invokeOnCancellation { manager.unregisterListener(listener) }
            }
        }
    }
}
