// Stand-in for Health Connect's time range (see HealthConnectClient.kt): instants, or local date-times
// read in the device's zone.
package androidx.health.connect.client.time

import androidx.health.connect.client.records.Record
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

class TimeRangeFilter private constructor(
    private val start: Instant?,
    private val end: Instant?,
    val localStart: LocalDateTime?,
    val localEnd: LocalDateTime?,
) {
    fun startInstant(): Instant = start ?: localStart!!.atZone(ZoneId.systemDefault()).toInstant()
    fun endInstant(): Instant = end ?: localEnd!!.atZone(ZoneId.systemDefault()).toInstant()

    /** A record is in range when it starts in [start, end). */
    internal fun overlaps(r: Record) = !r.startTime.isBefore(startInstant()) && r.startTime.isBefore(endInstant())

    companion object {
        fun between(startTime: Instant, endTime: Instant) = TimeRangeFilter(startTime, endTime, null, null)
        fun between(startTime: LocalDateTime, endTime: LocalDateTime) = TimeRangeFilter(null, null, startTime, endTime)
    }
}
