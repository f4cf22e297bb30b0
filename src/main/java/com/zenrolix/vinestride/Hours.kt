package com.zenrolix.vinestride

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.roundToLong

/** Turns step evidence into local hour buckets. */
object Hours {

    /** Longest record that still counts as hour evidence (65 minutes). */
    const val FINE_MS = 65L * 60_000

    /** Longest gap between two watch readings whose steps are still spread over hours. */
    const val MAX_GAP_MS = 90L * 60_000

    /** Minimum time before a non-increasing reading moves the ledger time forward. */
    private const val IDLE_MS = 60_000L

    /** Upper bound for a single hour bucket. */
    private const val HOUR_CAP = 50_000L

    /** Hour key: local date and hour. */
    val HOUR_KEY: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH")

    /**
     * Buckets step records into local hours within [from, to): summed per origin, the larger value
     * per hour across origins, then each day capped by its total.
     */
    fun bucket(
        records: List<RawSteps>,
        dayTotals: Map<LocalDate, Long>,
        zone: ZoneId,
        from: Instant,
        to: Instant,
    ): List<HourEntry> {
        // Truncating to the hour keeps a record whose first hour began before from, as long as
        // that hour overlaps the window.
        val windowStart = from.atZone(zone).truncatedTo(ChronoUnit.HOURS).toInstant()
        // origin → hour label → steps
        val byOrigin = HashMap<String, HashMap<String, Long>>()
        for (r in records) {
            // Skip empty records and ones too long to be hour evidence.
            if (r.count <= 0 || Duration.between(r.start, r.end).toMillis() > FINE_MS) continue
            for ((hour, steps) in spread(start = r.start, end = r.end, count = r.count, zone = zone)) {
                // Hours are kept by their bucket start, so to is exclusive: an hour starting
                // exactly at to is dropped.
                if (hour.toInstant().isBefore(windowStart) || !hour.toInstant().isBefore(to)) continue
                byOrigin
                    .getOrPut(r.origin) { HashMap() }
                    .merge(HOUR_KEY.format(hour), steps, Long::plus)
            }
        }
        val byHour = HashMap<String, Long>()
        for (hours in byOrigin.values) {
            // Different origins likely count the same walking, so taking the maximum instead of
            // the sum avoids double counting.
            for ((hour, steps) in hours) byHour.merge(hour, steps, ::maxOf)
        }
        return capDays(byHour, dayTotals)
    }

    /** Combines two hour lists, keeping the larger value per hour, then caps each day. */
    fun merge(
        a: List<HourEntry>,
        b: List<HourEntry>,
        dayTotals: Map<LocalDate, Long>,
    ): List<HourEntry> {
        val byHour = HashMap<String, Long>()
        for (h in a + b) byHour.merge(h.hour, h.steps, ::maxOf)
        return capDays(byHour, dayTotals)
    }

    /**
     * Scales each day's hours down to the day's total when they exceed it, caps single hours at
     * [HOUR_CAP] and drops empty ones.
     */
    fun capDays(hours: Map<String, Long>, dayTotals: Map<LocalDate, Long>): List<HourEntry> =
        hours.entries
            .groupBy { it.key.take(10) }
            .flatMap { (day, dayHours) ->
                val total = runCatching { dayTotals[LocalDate.parse(day)] }.getOrNull() ?: 0L
                val sum = dayHours.sumOf { it.value }
                dayHours.mapNotNull { (hour, steps) ->
                    val scaled = if (sum > total) steps * total / sum else steps
                    val capped = scaled.coerceAtMost(HOUR_CAP)
                    if (capped > 0) HourEntry(hour, capped) else null
                }
            }.sortedBy { it.hour }

    /**
     * Spreads steps over every hour bucket the span touches, weighted by elapsed time — a leg from
     * 23:30 to 00:30 is split. Counts stay integral and sum to [count] (cumulative rounding).
     * An empty span puts the whole count into its starting hour.
     */
    fun spread(start: Instant, end: Instant, count: Long, zone: ZoneId): List<Pair<ZonedDateTime, Long>> {
        var cursor = start.atZone(zone).truncatedTo(ChronoUnit.HOURS)
        val totalMs = Duration.between(start, end).toMillis()
        if (totalMs <= 0) return listOf(cursor to count)
        val buckets = mutableListOf<Pair<ZonedDateTime, Long>>()
        var assigned = 0L
        while (cursor.toInstant().isBefore(end)) {
            val bucketEnd = cursor.plusHours(1).toInstant()
            val covered = Duration.between(start, minOf(bucketEnd, end)).toMillis()
            // Rounding the running share rather than each bucket keeps the parts summing to count;
            // 10 steps from 23:30 to 00:30 gives 5 then 5.
            val cumulative = (count.toDouble() * covered / totalMs).roundToLong()
            // A bucket whose rounded share adds nothing is left out rather than listed with zero.
            if (cumulative > assigned) buckets += cursor to (cumulative - assigned)
            assigned = maxOf(assigned, cumulative)
            cursor = cursor.plusHours(1)
        }
        return buckets
    }

    /**
     * Folds one reading of the day total into the ledger at [at], keeping hours from the day before
     * [date] onward.
     *
     * A new date only sets the baseline. A total that did not grow keeps the previous total and only
     * moves the time forward once [IDLE_MS] has passed. A grown total is spread over the hours since
     * the last reading if that gap is within [MAX_GAP_MS]; otherwise it only becomes the new baseline.
     */
    fun watch(w: Watch, at: Long, date: LocalDate, total: Long, zone: ZoneId): Watch {
        val hours = w.hours.filterKeys { it.take(10) >= date.minusDays(1).toString() }.toMutableMap()
        // After a date change the previous total belongs to another day, so no delta is spread.
        if (w.date != date.toString()) return Watch(at, date.toString(), total, hours)
        val delta = total - w.total
        if (delta <= 0) {
            // Returning the same instance lets the caller see no change and skip writing.
            if (at - w.at < IDLE_MS) return w
            return w.copy(at = at, hours = hours)
        }
        val span = at - w.at
        // A reading older than the ledger time, or after a long gap, cannot place its steps in
        // hours, so only the baseline moves.
        if (span < 0 || span > MAX_GAP_MS) return Watch(at, w.date, total, hours)
        for ((hour, steps) in spread(start = Instant.ofEpochMilli(w.at), end = Instant.ofEpochMilli(at), count = delta, zone = zone)) {
            // Summing adds this delta to steps already recorded for the hour by earlier readings.
            hours.merge(HOUR_KEY.format(hour), steps, Long::plus)
        }
        return Watch(at, w.date, total, hours)
    }
}
