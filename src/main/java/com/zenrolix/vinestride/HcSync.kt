package com.zenrolix.vinestride

import android.content.Context
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Package name for Samsung Health as seen in record origins.
 */
internal const val SAMSUNG_HEALTH = "com.sec.android.app.shealth"

/**
 * Reads steps from Health Connect and the step sensor and uploads them
 * to the server.
 */
object HcSync {

    const val SYNC_DAYS = 7

    val REQUIRED_PERMISSIONS = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
    )

    val HISTORY_PERMISSION = "android.permission.health.READ_HEALTH_DATA_HISTORY"

    private val METRICS: Set<AggregateMetric<*>> =
        setOf(StepsRecord.COUNT_TOTAL, DistanceRecord.DISTANCE_TOTAL)

    /** Whether Health Connect offers reading history older than 30 days. */
    fun historyAvailable(context: Context): Boolean = try {
        // Feature 4 is history reading; status 2 means available.
        isAvailable(context) &&
            HealthConnectClient.getOrCreate(context).features.getFeatureStatus(4) == 2
    } catch (e: Exception) {
        false
    }

    suspend fun hasHistoryPermission(context: Context): Boolean = try {
        historyAvailable(context) &&
            HealthConnectClient.getOrCreate(context).permissionController
                .getGrantedPermissions().contains(HISTORY_PERMISSION)
    } catch (e: Exception) {
        false
    }

    /**
     * The history permission is requested only where Health Connect offers it.
     */
    fun permissionsToRequest(context: Context): Set<String> =
        if (historyAvailable(context)) REQUIRED_PERMISSIONS + HISTORY_PERMISSION
        else REQUIRED_PERMISSIONS

    /** Whether Health Connect offers reading in the background. */
    fun backgroundReadAvailable(context: Context): Boolean =
        // Feature 1 is background reading; status 2 means available.
        isAvailable(context) &&
            HealthConnectClient.getOrCreate(context).features.getFeatureStatus(1) == 2

    /**
     * Any failure counts as no background permission.
     */
    suspend fun hasBackgroundPermission(context: Context): Boolean = try {
        backgroundReadAvailable(context) &&
            HealthConnectClient.getOrCreate(context).permissionController
                .getGrantedPermissions()
                .contains("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")
    } catch (e: Exception) {
        false
    }

    fun sdkStatus(context: Context): Int = HealthConnectClient.getSdkStatus(context)

    fun isAvailable(context: Context): Boolean =
        sdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    suspend fun hasPermissions(context: Context): Boolean {
        if (!isAvailable(context)) return false
        return try {
            val client = HealthConnectClient.getOrCreate(context)
            val granted = client.permissionController.getGrantedPermissions()
            // Every required read permission must be granted. A subset is not enough.
            REQUIRED_PERMISSIONS.all(granted::contains)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Health Connect wins a day with any steps; otherwise the sensor's
     * count is used, with Health Connect's distance if it has one.
     */
    fun dayTotal(hc: HcDay?, sensor: Long?): DayTotal = when {
        // Health Connect wins only with a positive count. A day it reports as zero falls through
        // to the sensor.
        hc != null && hc.steps > 0 -> DayTotal(hc.steps, hc.km, StepSource.HealthConnect)
        // The sensor count is paired with Health Connect's distance, which may be null.
        sensor != null && sensor > 0 -> DayTotal(sensor, hc?.km, StepSource.Sensor)
        else -> DayTotal(0, null, StepSource.None)
    }

    /** Today's steps, read on the IO dispatcher. */
    suspend fun todayTotal(context: Context): LiveSteps? = withContext(Dispatchers.IO) {
        loadTodayTotal(context)
    }

    /** End time of the newest step record since the start of [day], or null if none. */
    internal suspend fun newestRecordEnd(
        client: HealthConnectClient,
        day: LocalDate,
        zone: ZoneId,
    ): Long? {
        val start = day.atStartOfDay(zone).toInstant()
        val end = Instant.now()
        val response = client.readRecords(
            ReadRecordsRequest(
                StepsRecord::class,
                timeRangeFilter = TimeRangeFilter.between(start, end),
                ascendingOrder = false,
                pageSize = 1,
            )
        )
        // Records are read newest first with a page size of one, so the first record is the
        // newest.
        return response.records.firstOrNull()?.endTime?.toEpochMilli()
    }

    internal suspend fun readDay(
        client: HealthConnectClient,
        day: LocalDate,
        zone: ZoneId,
    ): HcDay {
        val start = day.atStartOfDay(zone).toInstant()
        // Today's range is clipped to now, so the aggregate never asks about the future.
        val end = minOf(day.plusDays(1).atStartOfDay(zone).toInstant(), Instant.now())
        val agg = client.aggregate(
            AggregateRequest(
                metrics = METRICS,
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
        )
        return HcDay(
            date = day,
            steps = agg[StepsRecord.COUNT_TOTAL] ?: 0L,
            km = km(agg),
        )
    }

    /**
     * Read [start, end) as hour buckets from the step records.
     *
     * Returns nothing when there are no records, or when every record spans
     * more than 65 minutes and so cannot be placed in an hour.
     */
    suspend fun readHours(
        client: HealthConnectClient,
        start: Instant,
        end: Instant,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<HourEntry> {
        val raw = ArrayList<RawSteps>()
        var pageToken: String? = null
        var pages = 0
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    StepsRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                    pageSize = 1000,
                    pageToken = pageToken,
                )
            )
            for (r in response.records) {
                raw += RawSteps(r.metadata.dataOrigin.packageName, r.startTime, r.endTime, r.count)
            }
            pageToken = response.pageToken
            pages++
        } while (pageToken != null && pages < 200)

        if (raw.isEmpty()) return emptyList()
        // Records no longer than Hours.FINE_MS (65 minutes) can be placed in an hour bucket.
        // If every record is longer, hourly detail is dropped rather than smeared across hours.
        val coarse = raw.all { Duration.between(it.start, it.end).toMillis() > Hours.FINE_MS }
        if (coarse) return emptyList()

        val firstDay = start.atZone(zone).toLocalDate()
        // The end is exclusive, so one millisecond is stepped back to find the last day touched.
        // One day is then added because readDays takes an exclusive end. For example, an end at
        // exactly midnight on the 5th yields the 4th, then the 5th as the bound.
        val lastDay = end.minusMillis(1).atZone(zone).toLocalDate().plusDays(1)
        val totals = readDays(client, firstDay, lastDay).associate { it.date to it.steps }
        return Hours.bucket(raw, totals, zone, start, end)
    }

    /**
     * Daily totals over [first, endExclusive) in one aggregation. Days
     * without steps are dropped; steps are capped at 200,000 and a
     * distance above 300 km is discarded.
     */
    suspend fun readDays(
        client: HealthConnectClient,
        first: LocalDate,
        endExclusive: LocalDate,
    ): List<DayEntry> {
        val response = client.aggregateGroupByPeriod(
            AggregateGroupByPeriodRequest(
                metrics = METRICS,
                timeRangeFilter = TimeRangeFilter.between(
                    first.atStartOfDay(),
                    endExclusive.atStartOfDay(),
                ),
                timeRangeSlicer = Period.ofDays(1),
            )
        )
        return response.mapNotNull { bucket ->
            val steps = bucket.result[StepsRecord.COUNT_TOTAL] ?: 0L
            // Days with zero or negative steps are dropped, not sent as zero.
            if (steps <= 0L) return@mapNotNull null
            DayEntry(
                date = bucket.startTime.toLocalDate(),
                steps = steps.coerceAtMost(200_000L),
                distanceKm = km(bucket.result)?.takeIf { it <= 300.0 },
            )
        }
    }

    /**
     * The last 48 hours: Health Connect's hours merged with the hourly
     * watch and the day totals.
     */
    private suspend fun recentHours(
        context: Context,
        client: HealthConnectClient,
        days: List<HcDay>,
    ): List<HourEntry> {
        val zone = ZoneId.systemDefault()
        val now = Instant.now()
        val fromHc = try {
            // The window is the current partial hour plus the 47 whole hours before it, 48 buckets
            // in all. For example, at 14:20 it starts at 14:00 two days earlier.
            val windowStart = now.atZone(zone).truncatedTo(ChronoUnit.HOURS)
                .minusHours(47).toInstant()
            readHours(client, windowStart, now, zone)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        val fromSensor = HourWatch.hours(context)
        return Hours.merge(fromHc, fromSensor, days.associate { it.date to it.steps })
    }

    private fun km(agg: AggregationResult): Double? =
        agg[DistanceRecord.DISTANCE_TOTAL]?.inKilometers?.let { Math.rint(it * 100) / 100.0 }

    /**
     * Records the sensor when it is active and Health Connect needs the
     * fallback; otherwise resets its baseline. Returns whether the sensor
     * is used.
     */
    suspend fun useSensor(context: Context): Boolean =
        if (StepSensor.active(context) && sensorFallbackNeeded(context)) {
            StepSensor.record(context)
            true
        } else {
            StepSensor.resetBaseline(context)
            false
        }

    /** Today's steps per source, read on the IO dispatcher. */
    suspend fun todaySources(context: Context): List<SourceSteps>? =
        withContext(Dispatchers.IO) { loadTodaySources(context) }

    /** Whether [pkg] is the phone's own step store as a Health Connect origin. */
    fun isPhoneOrigin(pkg: String): Boolean =
        pkg == "android" || pkg.startsWith("com.android.healthconnect.phone")

    /**
     * A human name for a data source: a known app name, else the installed
     * app's label, else the package name itself.
     */
    fun sourceLabel(context: Context, pkg: String): String {
        if (isPhoneOrigin(pkg)) return "This phone (Health Connect)"
        // Looking up the label of a package that is not installed throws, so the package name is
        // used instead.
        return knownLabel(pkg) ?: runCatching {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        }.getOrElse { pkg }
    }

    /**
     * These are fixed display names for known Health Connect origins. Anything else falls back to
     * the app label.
     */
    private fun knownLabel(pkg: String): String? = when (pkg) {
        "com.oneplus.health.international", "com.heytap.health" -> "OHealth"
        "com.mi.health", "com.xiaomi.wearable" -> "Mi Fitness"
        "com.google.android.apps.fitness" -> "Google Fit"
        "com.google.android.apps.fitbit", "com.fitbit.FitbitMobile" -> "Google Health / Fitbit"
        SAMSUNG_HEALTH -> "Samsung Health"
        else -> null
    }

    suspend fun sensorFallbackNeeded(context: Context): Boolean {
        // Below API 34, or without Health Connect, the sensor is always needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            !isAvailable(context)) return true
        // With Health Connect present but not granted, it gives no steps, so the sensor is needed.
        if (!hasPermissions(context)) return true

        // The sensor is needed only when Health Connect has no steps since
        // the start of yesterday.
        return try {
            val zone = ZoneId.systemDefault()
            val start = LocalDate.now(zone).minusDays(1).atStartOfDay(zone).toInstant()
            // The window covers all of yesterday and today so far. Steps anywhere in it switch the
            // fallback off.
            sumSteps(HealthConnectClient.getOrCreate(context), start, Instant.now()) == 0L
        } catch (e: Exception) {
            // A failed read leaves the sensor unused.
            false
        }
    }

    /** Background sync works with a background grant or an active sensor. */
    suspend fun canSyncInBackground(context: Context): Boolean =
        hasBackgroundPermission(context) || StepSensor.active(context)

    suspend fun syncNow(context: Context, background: Boolean = false): SyncResult {
        val prefs = Prefs(context)
        val endpoint = Prefs.DEFAULT_SERVER
        val token = prefs.token
        return try {
            // A background sync also needs the background grant.
            val hasPerms = when {
                // Without the foreground grant, no sync counts as having Health Connect access.
                !hasPermissions(context) -> false
                !background -> true
                else -> hasBackgroundPermission(context)
            }
            val sensorActive = StepSensor.active(context)
            // This error is reported only when neither source can work and Health Connect is
            // missing entirely. A missing grant gives the next message instead.
            if (!hasPerms && !sensorActive && !isAvailable(context)) {
                return SyncResult.Error("Health Connect is not available on this device.")
            }
            // Sensor-only mode needs no Health Connect grant.
            if (!hasPerms && !sensorActive) {
                return SyncResult.Error(
                    "Health Connect permission not granted — tap \"Connect Health Connect\" first."
                )
            }
            if (token.isBlank()) {
                return SyncResult.Error("Create your profile or sign in first.")
            }

            // The server is probed before any reads, so an unreachable server costs no Health
            // Connect reads and can be retried.
            if (!serverHealthy(endpoint)) {
                return SyncResult.Error(
                    "Could not reach the online server. Please try again.", transient = true
                )
            }

            // Whether the sensor fills in for Health Connect on this sync.
            val usesSensor = useSensor(context)
            val sensorDays = if (usesSensor) StepSensor.days(context) else emptyMap()

            val today = LocalDate.now()
            // These are the last SYNC_DAYS dates, oldest first, ending with today. For example,
            // with 7 days they run from today minus 6 to today.
            val dates = (SYNC_DAYS - 1 downTo 0).map { today.minusDays(it.toLong()) }

            val hcDays = if (hasPerms) readHcDays(context) else emptyList()

            // Today's Health Connect total feeds the hourly watch.
            hcDays.lastOrNull { it.date == today }?.let { HourWatch.record(context, it.steps) }

            val entries = mergeEntries(hcDays, sensorDays, dates)
            // Nothing to send is not an error.
            if (entries.isEmpty()) {
                // Nothing is posted and lastSyncAt is not updated in this case.
                return SyncResult.Success(0, "no steps on this phone yet")
            }

            // Hourly detail is sent only when Health Connect can be read.
            val hours = if (hasPerms) {
                recentHours(context, HealthConnectClient.getOrCreate(context), hcDays)
            } else {
                emptyList()
            }

            val seen = postEntries(endpoint, token, entries, hours)
            // lastSyncAt is set only after the server accepts the upload.
            prefs.lastSyncAt = System.currentTimeMillis()
            SyncResult.Success(entries.size, seen)
        } catch (e: ApiError) {
            // A 401 asks for a new sign-in and is not retryable. Other server errors are retryable
            // only when they are 5xx.
            if (e.status == 401) {
                SyncResult.Error(
                    "Your session has ended. Please sign in again.", unauthorized = true
                )
            } else {
                SyncResult.Error(
                    "The server refused the upload (${e.status}). Please try again.",
                    transient = e.status >= 500
                )
            }
        } catch (e: SecurityException) {
            // A grant revoked mid-read is reported without a retry.
            SyncResult.Error("Health Connect permission revoked: ${e.message}")
        } catch (e: Exception) {
            SyncResult.Error(
                "Could not sync: ${e.message ?: e.javaClass.simpleName}", transient = true
            )
        }
    }

    /** The last [days] days from Health Connect, oldest first. */
    suspend fun readHcDays(context: Context, days: Int = SYNC_DAYS): List<HcDay> {
        val client = HealthConnectClient.getOrCreate(context)
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // Days run oldest first, with one aggregate call per day, SYNC_DAYS calls in all.
        return (days - 1 downTo 0).map { readDay(client, today.minusDays(it.toLong()), zone) }
    }

    private suspend fun sumSteps(client: HealthConnectClient, start: Instant, end: Instant): Long {
        val agg = client.aggregate(
            AggregateRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
        )
        return agg[StepsRecord.COUNT_TOTAL] ?: 0L
    }

    fun mergeEntries(
        hc: List<HcDay>,
        sensor: Map<LocalDate, Long>,
        dates: List<LocalDate>
    ): List<DayEntry> {
        val byDate = hc.associateBy { it.date }
        return dates.mapNotNull { date ->
            val total = dayTotal(byDate[date], sensor[date])
            if (total.steps <= 0) null else DayEntry(date, total.steps, total.km)
        }
    }

    suspend fun serverHealthy(server: String): Boolean = withContext(Dispatchers.IO) {
        // The server counts as healthy only on an exact 200 from a GET. Redirects are not
        // followed.
        val (status, _) = exchange("$server/api/v1/data", "GET", null, null)
        status == 200
    }

    suspend fun postEntries(
        server: String,
        token: String,
        entries: List<DayEntry>,
        hours: List<HourEntry> = emptyList(),
    ): String = withContext(Dispatchers.IO) {
        val payload = buildPayload(entries, hours).toString()
        val (status, response) =
            exchange("${server.trimEnd('/')}/api/v1/data", "POST", token, payload)
        // A 207 counts as a failure here even though it is in the 2xx range, so it reaches
        // ApiError with its body.
        if (status in 200..299 && status != 207) {
            return@withContext extractEcho(response, "steps_ingested", "data")
        }
        throw ApiError(status, response)
    }

    @Throws(IOException::class)
    internal fun exchange(url: String, method: String, token: String?, body: String?): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                // HTTPS only, so the bearer token never travels in cleartext.
                if (URL(url).protocol != "https") throw IllegalArgumentException(
                    "Use the secure online server URL."
                )
                // Redirects are not followed, so the bearer token is never forwarded to another
                // host.
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 30_000
                requestMethod = method
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            val status = conn.responseCode
            // Non-2xx bodies come from errorStream, which can be null. In that case the text is
            // empty.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            Pair(status, stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText().trim() }.orEmpty())
        } finally {
            // The connection is closed even when the URL check or the write throws.
            conn.disconnect()
        }
    }

    const val AUTO_SYNC_HOURS = 6L

}
