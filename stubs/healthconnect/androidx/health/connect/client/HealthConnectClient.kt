// Stand-in for Health Connect's client (androidx.health.connect.client): the system service can't run
// here, so this holds the members the app calls over an in-process record store, with real reads,
// paging and aggregation. insertRecords is the other apps' side (a phone's health app or a watch).
// Grants follow Android's own permission state for the app.
package androidx.health.connect.client

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Length
import java.time.Instant
import java.time.ZoneId

class HealthConnectClient private constructor(private val context: Context) {
    val permissionController = PermissionController(context)
    val features = HealthConnectFeatures()

    /** Stores records as another app writes them. */
    fun insertRecords(records: List<Record>) = synchronized(store) { store += records }

    /**
     * No read permission is checked here, while the real client throws SecurityException without
     * one. The page token is only the next record's index as text.
     */
    suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        @Suppress("UNCHECKED_CAST")
        val all = synchronized(store) { store.filter { request.recordType.isInstance(it) && request.timeRangeFilter.overlaps(it) } }
            .sortedBy { it.startTime }.let { if (request.ascendingOrder) it else it.reversed() } as List<T>
        val from = request.pageToken?.toInt() ?: 0
        val to = minOf(all.size, from + request.pageSize)
        return ReadRecordsResponse(all.subList(from, to), if (to < all.size) to.toString() else null)
    }

    /**
     * Unlike the real service, this does not check permissions before summing the stored records.
     */
    suspend fun aggregate(request: AggregateRequest): AggregationResult =
        sum(request.metrics, request.timeRangeFilter.startInstant(), request.timeRangeFilter.endInstant())

    suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest): List<AggregationResultGroupedByPeriod> {
        val zone = ZoneId.systemDefault()
        val out = ArrayList<AggregationResultGroupedByPeriod>()
        var start = request.timeRangeFilter.localStart ?: request.timeRangeFilter.startInstant().atZone(zone).toLocalDateTime()
        val end = request.timeRangeFilter.localEnd ?: request.timeRangeFilter.endInstant().atZone(zone).toLocalDateTime()
        while (start < end) {
            val next = minOf(start.plus(request.timeRangeSlicer), end)
            val result = sum(request.metrics, start.atZone(zone).toInstant(), next.atZone(zone).toInstant())
            if (!result.isEmpty()) out += AggregationResultGroupedByPeriod(result, start, next)
            start = next
        }
        return out
    }

    /** Each record counts in proportion to the part of it that lies in [start, end). */
    private fun sum(metrics: Set<AggregateMetric<*>>, start: Instant, end: Instant): AggregationResult {
        var steps = 0.0; var meters = 0.0; var anySteps = false; var anyDistance = false
        synchronized(store) {
            for (r in store) {
                val overlap = minOf(r.endTime, end).toEpochMilli() - maxOf(r.startTime, start).toEpochMilli()
                val span = r.endTime.toEpochMilli() - r.startTime.toEpochMilli()
                if (overlap <= 0 && !(span == 0L && !r.startTime.isBefore(start) && r.startTime.isBefore(end))) continue
                val share = if (span <= 0) 1.0 else overlap.toDouble() / span
                when (r) {
                    is StepsRecord -> { steps += r.count * share; anySteps = true }
                    is DistanceRecord -> { meters += r.distance.inMeters * share; anyDistance = true }
                }
            }
        }
        val values = HashMap<AggregateMetric<*>, Any>()
        if (anySteps && StepsRecord.COUNT_TOTAL in metrics) values[StepsRecord.COUNT_TOTAL] = Math.round(steps)
        if (anyDistance && DistanceRecord.DISTANCE_TOTAL in metrics) values[DistanceRecord.DISTANCE_TOTAL] = Length.meters(meters)
        return AggregationResult(values)
    }

    companion object {
        const val SDK_UNAVAILABLE = 1
        const val SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED = 2
        const val SDK_AVAILABLE = 3

        private val store = ArrayList<Record>()

        /** Available, as Health Connect is on Android 14 and later. */
        fun getSdkStatus(context: Context): Int = SDK_AVAILABLE

        /**
         * This always builds a client, whereas the real getOrCreate throws when Health Connect is
         * unavailable.
         */
        fun getOrCreate(context: Context) = HealthConnectClient(context.applicationContext ?: context)
    }
}

class HealthConnectFeatures {
    /** Background reading (1) and history (4) are available (2). */
    fun getFeatureStatus(feature: Int): Int = if (feature == 1 || feature == 4) 2 else 1
}

class PermissionController(private val context: Context) {
    /** The health permissions that Android holds as granted for the app. */
    suspend fun getGrantedPermissions(): Set<String> = HEALTH_PERMISSIONS.filter {
        context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }.toSet()

    companion object {
        private val HEALTH_PERMISSIONS = listOf(
            "android.permission.health.READ_STEPS",
            "android.permission.health.READ_DISTANCE",
            "android.permission.health.READ_HEALTH_DATA_HISTORY",
            "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND",
        )
        const val EXTRA_GRANTED = "androidx.health.connect.client.GRANTED"

        /** Opens Health Connect's permission request; its result names the granted permissions. */
        fun createRequestPermissionResultContract() = object : ActivityResultContract<Set<String>, Set<String>>() {
            override fun createIntent(context: Context, input: Set<String>) =
                Intent("androidx.health.ACTION_REQUEST_PERMISSIONS").putExtra("permissions", input.toTypedArray())

            override fun parseResult(resultCode: Int, intent: Intent?): Set<String> =
                intent?.getStringArrayExtra(EXTRA_GRANTED)?.toSet() ?: emptySet()
        }
    }
}
