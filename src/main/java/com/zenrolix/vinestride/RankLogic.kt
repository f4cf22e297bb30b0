package com.zenrolix.vinestride

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale

const val LINE_DAYS = 60

// ===================== Rank helpers =====================

/** Per-day steps and km keyed by date; points whose date doesn't parse are skipped. */
fun MemberSeries.toDayLine(): DayLine {
    val steps = HashMap<LocalDate, Long>()
    val km = HashMap<LocalDate, Double>()
    for (p in points) {
        // A later point with the same date overwrites the earlier one.
        val d = runCatching { LocalDate.parse(p.t) }.getOrNull() ?: continue
        steps[d] = p.steps
        km[d] = p.km
    }
    return DayLine(userId, goalSteps, coverage?.firstDay, steps, km)
}

fun rangeDays(range: String, today: LocalDate, firstDay: LocalDate?): Int = when (range) {
    "today" -> 1
    "week" -> 7
    "month" -> today.dayOfMonth
    "year" -> today.dayOfYear
    else -> if (firstDay != null) ((ChronoUnit.DAYS.between(firstDay, today) + 1).toInt()).coerceAtLeast(1) else 1
}

fun metricValue(metric: Metric, steps: Long, km: Double, goal: Int, days: Int): Double = when (metric) {
    Metric.Steps -> steps.toDouble()
    Metric.Km -> km
    // Percentage of the goal summed over the period. Example: 56,000 steps, goal 8,000, 7 days →
    // 56,000 × 100 / 56,000 = 100.0.
    Metric.Fair -> if (goal > 0 && days > 0) steps * 100.0 / (goal.toDouble() * days) else 0.0
}

fun goalOf(w: GroupWalker, line: DayLine?, fallback: Int): Int =
    line?.goal?.takeIf { it > 0 } ?: w.goalSteps.takeIf { it > 0 } ?: fallback

/** Rank rows for the selected period + metric. */
fun buildRanks(
    rows: List<GroupWalker>, lines: Map<Int, DayLine>, range: String, metric: Metric,
    today: LocalDate, fallbackGoal: Int,
): List<RankRow> {
    val active = rows.filter { it.lastSyncAt != null }   // inactive excluded from place/best
    fun days(w: GroupWalker) = rangeDays(range, today, lines[w.id]?.firstDay)

    val sorted = active.map { val g = goalOf(it, lines[it.id], fallbackGoal);
        it to metricValue(metric, it.steps, it.km, g, days(it)) }.sortedByDescending { it.second }

    // Last period's place per walker, computed only when every active walker
    // has a previous window; otherwise no previous places at all.
    val prev = if (active.any { previousWindow(range, today, it, lines[it.id]) == null })
        emptyMap()
    else
        active.map { w ->
            val line = lines[w.id]
            // Safe to force-unwrap: the branch is only reached when every active walker's previous
            // window was checked as non-null just above.
            val pw = previousWindow(range, today, w, line)!!
            w.id to metricValue(metric, pw.first, pw.second, goalOf(w, line, fallbackGoal), pw.third)
        }.sortedByDescending { it.second }.mapIndexed { i, p -> p.first to i + 1 }.toMap()

    return sorted.mapIndexed { i, (w, v) ->
        val line = lines[w.id]
        RankRow(
            walker = w,
            rank = i + 1,
            prevRank = prev[w.id],
            value = v,
            goal = goalOf(w, line, fallbackGoal),
            goalFraction = (w.steps.toFloat() / (goalOf(w, line, fallbackGoal).coerceAtLeast(1) * days(w))).coerceAtLeast(0f),
            streak = line?.let { streakOf(it, today).current } ?: 0,
            pb = isPersonalBest(range, today, line),
            spark = line?.let { sparkOf(metric, it, today) },
            gapToAbove = if (i == 0) sorted.getOrNull(1)?.let { v - it.second } else sorted[i - 1].second - v,
            freezes = line?.let { streakOf(it, today).freezes } ?: 0,
        )
    }
}

/**
 * Previous-period window for a walker.
 * Returns (steps, km, days) of the previous period, or null when it doesn't exist.
 */
fun previousWindow(range: String, today: LocalDate, w: GroupWalker, line: DayLine?): Triple<Long, Double, Int>? {
    if (line == null) return null
    return when (range) {
        // The trailing week shifted back one day: drop today, add the day a week ago.
        "week" -> Triple(w.steps - line.steps(today) + line.steps(today.minusDays(7)),
            w.km - line.km(today) + line.km(today.minusDays(7)), 7)
        // The period so far without today.
        "month" -> if (today.dayOfMonth == 1) null
            else Triple(w.steps - line.steps(today), w.km - line.km(today), today.dayOfMonth - 1)
        "year" -> if (today.dayOfYear == 1) null
            else Triple(w.steps - line.steps(today), w.km - line.km(today), today.dayOfYear - 1)
        "today" -> Triple(line.steps(today.minusDays(1)), line.km(today.minusDays(1)), 1)
        else -> { // all → its own span without today
            // Same span as the current all-time period, one day shorter; null when today is the
            // first day.
            val prev = rangeDays("all", today, line.firstDay) - 1
            if (prev < 1) null else Triple(w.steps - line.steps(today), w.km - line.km(today), prev)
        }
    }
}

/** Days over the last 60 that met the goal, walked into a streak. */
fun streakOf(line: DayLine, today: LocalDate): Streak {
    // Index 0 is 59 days ago and index 59 is today, oldest first; a zero goal makes every day a
    // miss.
    val hits = (LINE_DAYS - 1 downTo 0).map { n -> if (line.goal > 0) line.steps(today.minusDays(n.toLong())) >= line.goal else false }
    return streakWalk(hits, lastIsLive = true)
}

// --- Weekly derivations ---

/** Most recent Monday on or before [d] — weeks run Mon→Sun. */
fun weekStart(d: LocalDate): LocalDate = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

/** Steps over the last seven full days (today left out) and over the seven days before them. */
fun completeWeeks(days: Map<LocalDate, DayStat>, today: LocalDate): Pair<Long, Long> {
    fun sum(from: Long) = (from until from + 7).sumOf { days[today.minusDays(it)]?.steps ?: 0L }
    return sum(1) to sum(8)
}

/** Whole-percent change from [before] to [last]; null when there is no earlier week. */
fun trendPercent(last: Long, before: Long): Int? =
    if (before > 0) Math.round((last - before) * 100.0 / before).toInt() else null

/**
 * Current-week totals: active walkers' steps from Monday through today vs the sum of their
 * daily goals × 7. Walkers without a last sync or without a day line are left out of both sides.
 * Returns null when nobody qualifies.
 */
fun groupWeek(
    rows: List<GroupWalker>,
    lines: Map<Int, DayLine>,
    today: LocalDate,
    fallbackGoal: Int = 10_000,
): GroupWeek? {
    val start = weekStart(today)
    // Monday through today inclusive: one day on Monday, seven on Sunday.
    val days = (0..ChronoUnit.DAYS.between(start, today)).map { start.plusDays(it) }

    val active = rows.filter { it.lastSyncAt != null && lines[it.id] != null }
    if (active.isEmpty()) return null

    var steps = 0L
    var goal = 0L
    for (w in active) {
        val line = lines.getValue(w.id)
        steps += days.sumOf { line.steps(it) }
        goal += goalOf(w, lines[w.id], fallbackGoal)
    }
    // Goal covers the full seven days, while steps only cover Monday through today, so mid-week
    // totals sit below the goal.
    return GroupWeek(steps, goal * 7)
}

/**
 * "Most improved this week": the top [top] walkers by a positive percentage change in weekly
 * steps vs the prior week. Only climbs are surfaced, and a walker needs [minLast] steps last
 * week before any percentage is computed.
 *
 * tWeek = Mon→today this week, lWeek = the same span a week earlier.
 */
fun mostImproved(
    rows: List<GroupWalker>,
    lines: Map<Int, DayLine>,
    today: LocalDate,
    minLast: Long = 1_000L,
    top: Int = 3,
): List<Improved> {
    val start = weekStart(today)
    // Upper bound of the inclusive loops below, so both weeks sum the same number of days.
    val elapsed = ChronoUnit.DAYS.between(start, today)   // 0..6
    return rows.asSequence()
        .filter { it.lastSyncAt != null }
        .mapNotNull { w ->
            val line = lines[w.id] ?: return@mapNotNull null
            var tWeek = 0L
            for (i in 0..elapsed) tWeek += line.steps(start.plusDays(i))
            var lWeek = 0L
            for (i in 0..elapsed) lWeek += line.steps(start.minusDays(7).plusDays(i))
            // Below minLast steps last week the change is treated as 0 and dropped, which also
            // avoids dividing by zero. Example: 4,000 vs 3,000 → round(33.33) = 33.
            val pct = if (lWeek >= minLast) Math.round((tWeek - lWeek) * 100.0 / lWeek).toInt() else 0
            if (pct > 0) Improved(w, pct) else null
        }
        .sortedByDescending { it.percent }
        .take(top)
        .toList()
}

/**
 * True only when the selected period (Today / This week) is this walker's own
 * best so far versus their longer history. Other periods never qualify.
 */
fun isPersonalBest(range: String, today: LocalDate, line: DayLine?): Boolean {
    if (line == null) return false
    fun weekSteps(anchor: LocalDate) = (0L..6L).sumOf { line.steps(anchor.minusDays(it)) }
    return when (range) {
        "today" -> {
            val cur = line.steps(today)
            // prior days that have data
            val prior = (1 until LINE_DAYS).map { today.minusDays(it.toLong()) }.filter { it in line.steps }
            // Needs at least seven earlier days with data; today must beat the highest of them
            // strictly, so a tie is not a best.
            cur > 0 && prior.size >= 7 && cur > prior.fold(line.steps(prior[0])) { m, d -> maxOf(m, line.steps(d)) }
        }
        "week" -> {
            val cur = weekSteps(today)
            // Compares against every trailing 7-day window ending in the last 46 days; the
            // 14-entry check counts days present in the map, not consecutive days.
            val prior = (1..46).map { weekSteps(today.minusDays(it.toLong())) }
            cur > 0 && line.steps.size >= 14 && cur > prior.max()
        }
        else -> false
    }
}

/** Daily values of [metric] for the last seven days, oldest first — km for Km, steps otherwise. */
fun sparkOf(metric: Metric, line: DayLine, today: LocalDate): List<Double> =
    (6 downTo 0).map { n ->
        val d = today.minusDays(n.toLong())
        if (metric == Metric.Km) line.km(d) else line.steps(d).toDouble()
    }

/**
 * Change in [meId]'s place: their place by yesterday's steps minus their place by current steps
 * among active walkers. Null when [meId] isn't active or an active walker has no day line.
 */
fun placeChange(rows: List<GroupWalker>, lines: Map<Int, DayLine>, meId: Int, today: LocalDate): Int? {
    val active = rows.filter { it.lastSyncAt != null }
    if (active.none { it.id == meId }) return null
    if (active.any { lines[it.id] == null }) return null
    // Places are 1-based; ties keep input order because the sort is stable.
    val now = active.sortedByDescending { it.steps }.indexOfFirst { it.id == meId } + 1
    val before = active.sortedByDescending { lines.getValue(it.id).steps(today.minusDays(1)) }
        .indexOfFirst { it.id == meId } + 1
    // Positive means a climb: place 4 yesterday and 2 now gives 2.
    return before - now
}

/** Family streak: days in a row (up to 60) where at least one walker met their own goal.
 * A today that hasn't met it yet doesn't break the streak. */
fun familyStreak(lines: Collection<DayLine>, today: LocalDate): Int {
    fun anyMet(d: LocalDate) = lines.any { it.goal > 0 && it.steps(d) >= it.goal }
    // If nobody has met a goal yet today, counting starts from yesterday, so an unfinished today
    // does not reset the streak.
    var n = 0; var d = if (anyMet(today)) today else today.minusDays(1)
    while (n < LINE_DAYS && anyMet(d)) { n++; d = d.minusDays(1) }
    return n
}

// ===================== Formatting =====================

/** Compact step count: 12.4k · 2.3M; below 10,000 the full count. */
fun fmtShort(n: Long): String = when {
    // Whole values drop the decimal: 2,000,000 gives "2M", 2,340,000 gives "2.3M".
    n >= 1_000_000 -> String.format(Locale.US, "%.1fM", n / 1_000_000.0).replace(".0M", "M")
    // Locale.US keeps the decimal point as "." so the ".0k" replace still matches. Example: 12,400
    // gives "12.4k", 12,000 gives "12k".
    n >= 10_000 -> String.format(Locale.US, "%.1fk", n / 1_000.0).replace(".0k", "k")
    else -> fmt(n)
}

fun fmtMetric(metric: Metric, v: Double): String = when (metric) {
    Metric.Steps -> fmt(Math.round(v))
    Metric.Km -> fmtKm(v)
    Metric.Fair -> "${Math.round(v)}%"
}

/** Unit label shown after a metric value. */
fun metricUnit(metric: Metric): String = when (metric) {
    Metric.Steps -> "steps"
    Metric.Km -> "km"
    Metric.Fair -> "of goal"
}

fun fmtWithUnit(metric: Metric, v: Double): String =
    if (metric == Metric.Fair) fmtMetric(metric, v) else "${fmtMetric(metric, v)} ${metricUnit(metric)}"
