package com.zenrolix.vinestride

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private fun fmtDate(d: LocalDate, pattern: String): String = d.format(DateTimeFormatter.ofPattern(pattern))

/**
 * The buckets shown for [level] on [page] (0 holds today, higher pages go back): the 24 hours of a
 * day, the days of a Monday week, 8 weeks, the months of a year or 5 years. Keys match the
 * server's point `t`: the bucket's first day, or [Hours.HOUR_KEY] for hours.
 */
fun compareWindow(level: Level, today: LocalDate, page: Int): Window = when (level) {
    Level.Hour -> {
        val d = today.minusDays(page.toLong())
        val buckets = (0..23).map { h ->
            Bucket(Hours.HOUR_KEY.format(d.atTime(h, 0)), d, "$h", "${fmtDate(d, "d MMM")}, $h:00", 1)
        }
        Window(level, buckets, when (page) { 0 -> "Today"; 1 -> "Yesterday"; else -> fmtDate(d, "EEE d MMM") })
    }
    Level.Day -> {
        val monday = weekStart(today).minusWeeks(page.toLong())
        val buckets = (0L..6L).map { monday.plusDays(it) }
            .map { Bucket(it.toString(), it, fmtDate(it, "EEE"), fmtDate(it, "EEE d MMM"), 1) }
        Window(level, buckets, when (page) {
            0 -> "This week"; 1 -> "Last week"
            else -> "${fmtDate(monday, "d MMM")} – ${fmtDate(monday.plusDays(6), "d MMM")}"
        })
    }
    Level.Week -> {
        val first = weekStart(today).minusWeeks(8L * page + 7)
        val buckets = (0L..7L).map { first.plusWeeks(it) }
            .map { Bucket(it.toString(), it, fmtDate(it, "d/M"), "Week of ${fmtDate(it, "d MMM")}", 7) }
        val last = first.plusDays(55)
        Window(level, buckets, "${fmtDate(first, if (first.year == last.year) "d MMM" else "d MMM yyyy")} – ${fmtDate(last, "d MMM yyyy")}")
    }
    Level.Month -> {
        val year = today.year - page
        val buckets = (1..12).map { LocalDate.of(year, it, 1) }
            .map { Bucket(it.toString(), it, fmtDate(it, "MMM").take(1), fmtDate(it, "MMMM yyyy"), it.lengthOfMonth()) }
        Window(level, buckets, "$year")
    }
    Level.Year -> {
        val first = today.year - 5 * page - 4
        val buckets = (first..first + 4).map { LocalDate.of(it, 1, 1) }
            .map { Bucket(it.toString(), it, "${it.year}", "${it.year}", it.lengthOfYear()) }
        Window(level, buckets, "$first – ${first + 4}")
    }
}

/** The dates to ask the server for: the window's first day through its last, never past today. */
fun requestRange(w: Window, today: LocalDate): Pair<LocalDate, LocalDate> = w.from to minOf(w.to, today)

/** True when history starts before this window, so an older page has data. */
fun hasOlderPage(w: Window, firstDay: LocalDate?): Boolean = firstDay != null && firstDay.isBefore(w.from)

/** Steps per bucket; a bucket without a point reads 0. */
fun valuesFor(w: Window, points: List<SeriesPoint>): List<Long> {
    val byKey = points.associate { it.t to it.steps }
    return w.buckets.map { byKey[it.key] ?: 0L }
}

/** The bucket still counting: the current hour (device time), or the one holding today. */
fun isLive(b: Bucket, level: Level, today: LocalDate): Boolean =
    if (level == Level.Hour) b.key == Hours.HOUR_KEY.format(LocalDateTime.now())
    else !today.isBefore(b.start) && !today.isAfter(b.end)

/** How long ago a stale phone last synced ("5h", "3d"); null when fresh or never synced. */
fun staleAge(lastSyncAt: Instant?): String? {
    if (lastSyncAt == null || !isStale(lastSyncAt)) return null
    val hours = Duration.between(lastSyncAt, Instant.now()).toHours()
    return if (hours < 48) "${hours}h" else "${hours / 24}d"
}

/** Index of the highest bucket; null when every bucket is 0. */
fun bestIndex(steps: List<Long>): Int? = steps.indices.maxByOrNull { steps[it] }?.takeIf { steps[it] > 0 }

/** Running total. */
fun cumulative(steps: List<Long>): List<Long> = steps.runningReduce(Long::plus)

/** 0 → 1 as the chart grows in, replayed when [keys] change; 1 at once with reduced motion. */
@Composable
fun rememberGrow(vararg keys: Any?): Float {
    val reduced = rememberReducedMotion()
    val grow = remember(*keys) { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(grow) { grow.animateTo(1f, tween(600)) }
    return grow.value
}
