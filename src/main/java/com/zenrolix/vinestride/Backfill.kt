package com.zenrolix.vinestride

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Imports Health Connect history and sends it to the server.
 *
 * It works NEWEST-first and remembers how far back it has reached, so it can fail
 * anywhere and carry on next time rather than going back to the start.
 */
object Backfill {

    /** Span in days used when reading all history is granted. */
    const val FULL_DAYS = 36500

    /** Days a system granted only the last 30 days will hand over. */
    const val LIMITED_DAYS = 30

    /** The furthest back, in days, the hour-by-hour read reaches, whatever the span. */
    const val HOUR_DAYS = 1825

    /** The oldest date the import will ever request. */
    val HISTORY_START: LocalDate = LocalDate.of(2010, 1, 1)

    /** Whole-day reads take a full year at a time. */
    const val DAY_CHUNK = 365

    /** Days per read for the hour-by-hour detail. */
    const val HOUR_CHUNK = 31

    /** Most day entries sent in a single post. */
    const val MAX_DAYS_PER_POST = 366

    /** Month and year shown on the progress line. */
    private val MONTH_YEAR: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM yyyy")

    /** The deepest [span] will reach, never earlier than [HISTORY_START]. */
    fun dayFloor(today: LocalDate, span: Int): LocalDate =
        maxOf(today.minusDays(span.toLong()), HISTORY_START)

    /**
     * The deepest the hour-by-hour read will reach.
     *
     * It is narrower than [dayFloor]: it never goes further back than [HOUR_DAYS].
     */
    fun hourFloor(today: LocalDate, span: Int): LocalDate =
        maxOf(dayFloor(today, span), today.minusDays(HOUR_DAYS.toLong()))

    /** Waits between retries, one entry per retry. */
    private val BACKOFF_MS = longArrayOf(2_000, 6_000, 20_000)

    /**
     * Retries a failed read or send. Rate limits, server errors and other exceptions are
     * retried; cancellation, permission errors and other API refusals are not.
     */
    private suspend fun <T> retrying(block: suspend () -> T): T {
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (e: CancellationException) {
                // Rethrown first so the general Exception branch below never retries a cancelled
                // coroutine.
                throw e
            } catch (e: SecurityException) {
                // Permission errors are not retried.
                throw e
            } catch (e: ApiError) {
                // Only rate limits (429) and server errors (5xx) are worth another attempt; any
                // other status is thrown straight away.
                val worthRetrying = e.status == 429 || e.status >= 500
                if (!worthRetrying || attempt >= BACKOFF_MS.size) throw e
            } catch (e: Exception) {
                if (attempt >= BACKOFF_MS.size) throw e
            }
            // attempt is below BACKOFF_MS.size here, so the index is in range: at most three
            // retries, four calls in all, waiting 2 s, 6 s, then 20 s.
            delay(BACKOFF_MS[attempt])
            attempt++
        }
    }

    /** The done line: how far back the import reached and how many parts were skipped. */
    fun doneText(oldest: LocalDate?, skipped: Int): String {
        val base = oldest?.let { "Back to ${it.year}" } ?: "History imported"
        // For example skipped = 1 gives " · 1 part skipped" and 3 gives " · 3 parts skipped"; zero
        // adds nothing.
        val note = if (skipped > 0) " · $skipped part${if (skipped == 1) "" else "s"} skipped" else ""
        return base + note
    }

    fun doneText(prefs: Prefs, skipped: Int): String =
        doneText(date(prefs.backfillOldest), skipped)

    fun spanDays(historyGranted: Boolean): Int =
        if (historyGranted) FULL_DAYS else LIMITED_DAYS

    /** Reads a date out of a stored value, giving up quietly rather than crashing. */
    private fun date(stored: String): LocalDate? =
        if (stored.isBlank()) null else runCatching { LocalDate.parse(stored) }.getOrNull()

    /**
     * Runs the import to completion or until it is blocked.
     *
     * Cancellation is rethrown rather than reported as a pause.
     */
    suspend fun run(
        context: Context,
        span: Int,
        onProgress: (BackfillUi.Running) -> Unit,
    ): BackfillResult = withContext(Dispatchers.IO) {
        val prefs = Prefs(context)
        val server = Prefs.DEFAULT_SERVER
        val token = prefs.token

        // A slice the server refused is counted, not fatal, so the import moves on rather
        // than stopping on one odd record.
        var skipped = 0

        suspend fun sendSlice(
            days: List<DayEntry>,
            hours: List<HourEntry>,
        ) {
            try {
                retrying { HcSync.postEntries(server, token, days, hours) }
            } catch (e: ApiError) {
                // Unauthorized, rate limits and server errors stop the import; other refusals are skipped.
                when (e.status) {
                    // 401, 429 and 5xx have already used up their retries or cannot recover, so
                    // they reach the outer handler and end the run.
                    401 -> throw e
                    429 -> throw e
                    in 500..Int.MAX_VALUE -> throw e
                    else -> {
                        Log.w("Backfill", "server refused a slice: ${e.message}")
                        // The slice is dropped, but the cursor still moves past it, so it is not
                        // sent again.
                        skipped++
                    }
                }
            }
        }

        try {
            // Checked first so an unreachable server pauses before any Health Connect read or
            // cursor change.
            if (!HcSync.serverHealthy(server)) return@withContext BackfillResult.Paused("Could not reach the online server.")
            val hc = HealthConnectClient.getOrCreate(context)
            val zone = ZoneId.systemDefault()
            val today = LocalDate.now(zone)
            val floor = dayFloor(today, span)
            val hourFloor = hourFloor(today, span)

            // Clamped to at least one day so the progress fractions below never divide by zero
            // when the floor equals today.
            val days = max(ChronoUnit.DAYS.between(floor, today), 1L)
            val hourDays = max(ChronoUnit.DAYS.between(hourFloor, today), 1L)
            // For example 36500 days clamped to start at 2010 gives roughly 16 years, shown as "n
            // of 16 years".
            val totalYears = ceil(days / 365.0).toInt()

            // 1) Whole-day totals, newest year backwards.
            var cursor = date(prefs.backfillDayCursor) ?: today
            while (true) {
                val covered = ChronoUnit.DAYS.between(cursor, today)
                val backTo = if (covered > 0) " · back to ${cursor.format(MONTH_YEAR)}" else ""
                // The day phase fills the first 30% of the bar, in proportion to the days already
                // covered.
                onProgress(BackfillUi.Running("Importing your history$backTo · ${ceil(covered / 365.0).toInt()} of $totalYears years", (covered * 0.3f / days).coerceIn(0f, 0.3f)))
                val piece = nextChunk(cursor, floor, DAY_CHUNK) ?: break
                val dayRows = retrying { HcSync.readDays(hc, piece.start, piece.endExclusive) }
                // Record the oldest date that actually produced a reading. It comes from
                // what was read rather than from where the cursor landed, which is the
                // floor even when a year came back empty.
                (dayRows.minOfOrNull { it.date })?.let { reached ->
                    if (date(prefs.backfillOldest)?.isAfter(reached) != false) {
                        prefs.backfillOldest = reached.toString()
                    }
                }
                dayRows.chunked(MAX_DAYS_PER_POST).forEach { sendSlice(it, emptyList()) }
                // The cursor moves only after every slice of this piece is sent, so a failure
                // part-way repeats the whole piece next run instead of losing it.
                cursor = piece.start
                prefs.backfillDayCursor = cursor.toString()
                // Short pause between chunks.
                delay(250)
            }

            // 2) Hour-by-hour detail, newest month backwards.
            var hourCursor = date(prefs.backfillHourCursor) ?: today
            while (true) {
                val covered = ChronoUnit.DAYS.between(hourCursor, today)
                val backTo = if (covered > 0) " · back to ${hourCursor.format(MONTH_YEAR)}" else ""
                // The hour phase fills the remaining 70%, starting from 0.3.
                onProgress(BackfillUi.Running("Importing hour-by-hour detail$backTo", (0.3f + covered * 0.7f / hourDays).coerceIn(0.3f, 1f)))
                val piece = nextChunk(hourCursor, hourFloor, HOUR_CHUNK) ?: break

                // Day boundaries are taken at local midnight in the device zone, matching the
                // LocalDate cursors.
                val start = piece.start.atStartOfDay(zone).toInstant()
                val end = piece.endExclusive.atStartOfDay(zone).toInstant()
                val hours = retrying { HcSync.readHours(hc, start, end, zone) }

                // 2232 is 31 days times 72 entries, matching one HOUR_CHUNK piece at three entries
                // an hour.
                hours.chunked(2232).forEach { sendSlice(emptyList(), it) }
                hourCursor = piece.start
                prefs.backfillHourCursor = hourCursor.toString()
                delay(250)
            }

            // Saved only after both phases end without an exception, so a paused import leaves the
            // previous span in place.
            prefs.backfillSpan = span

            BackfillResult.Done(skipped)
        } catch (e: CancellationException) {
            // Kept ahead of the Exception branch so cancellation propagates instead of turning
            // into a Paused result.
            throw e
        } catch (e: ApiError) {
            if (e.status == 401) {
                BackfillResult.Unauthorized("Your session has ended. Please sign in again.")
            } else {
                BackfillResult.Paused("The server refused part of the import (${e.status}).")
            }
        } catch (e: SecurityException) {
            BackfillResult.Paused("Health Connect permission was removed, so the import stopped.")
        } catch (e: Exception) {
            BackfillResult.Paused("Health Connect or the network was busy (${e.message ?: e.javaClass.simpleName}).")
        }
    }

    /**
     * The window of at most [size] days ending at [cursor], reaching no further back than
     * [floor], or null once there is nothing left to read.
     */
    fun nextChunk(cursor: LocalDate, floor: LocalDate, size: Int): Chunk? {
        // A cursor at or before the floor means this pass is finished, so a stored cursor already
        // at the floor makes the next run skip straight past this phase.
        if (!cursor.isAfter(floor)) return null
        // The window never crosses the floor, so the last piece may be shorter than size; cursor
        // is the exclusive end, so no day is read twice across pieces.
        val start = maxOf(cursor.minusDays(size.toLong()), floor)
        return Chunk(start, cursor)
    }
}
