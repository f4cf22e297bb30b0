// Stand-in for Health Connect's record types (see HealthConnectClient.kt): the fields the app reads.
package androidx.health.connect.client.records

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import java.time.Instant
import java.time.ZoneOffset

sealed interface Record {
    val startTime: Instant
    val endTime: Instant
    val metadata: Metadata
}

/**
 * There is no check on count or that startTime precedes endTime, unlike the real record, which
 * rejects such values.
 */
class StepsRecord(
    override val startTime: Instant,
    val startZoneOffset: ZoneOffset?,
    override val endTime: Instant,
    val endZoneOffset: ZoneOffset?,
    val count: Long,
    override val metadata: Metadata,
) : Record {
    companion object {
        val COUNT_TOTAL = AggregateMetric<Long>("Steps_count_total")
    }
}

class DistanceRecord(
    override val startTime: Instant,
    val startZoneOffset: ZoneOffset?,
    override val endTime: Instant,
    val endZoneOffset: ZoneOffset?,
    val distance: Length,
    override val metadata: Metadata,
) : Record {
    companion object {
        val DISTANCE_TOTAL = AggregateMetric<Length>("Distance_total")
    }
}
