package com.zenrolix.vinestride

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The source breakdown of step records Health Connect holds for [context]'s local
 * today (midnight → now), grouped by app, biggest first. Empty when Health Connect
 * isn't available or the read fails. Only the origin package and count of each
 * record are used.
 */
internal suspend fun loadTodaySources(context: Context): List<SourceSteps> = withContext(Dispatchers.IO) {
    if (!HcSync.isAvailable(context)) emptyList() else try {
        val client = HealthConnectClient.getOrCreate(context)
        val zone = ZoneId.systemDefault()
        // Start is local midnight in the device zone, so "today" shifts with the zone setting.
        val start = LocalDate.now(zone).atStartOfDay(zone).toInstant()
        val range = TimeRangeFilter.between(start, Instant.now())
        // Raw step records for today, summed per origin package.
        val counts = LinkedHashMap<String, Long>()
        var pageToken: String? = null
        var pages = 0
        // Pages are followed until the token runs out or 20 pages are read, so at most 20,000
        // records are counted.
        do {
            val resp = client.readRecords(
                ReadRecordsRequest(StepsRecord::class, range, pageSize = 1000, pageToken = pageToken)
            )
            for (r in resp.records) {
                // Counts from several records of one package add up, e.g. 300 and 450 become 750.
                counts.merge(r.metadata.dataOrigin.packageName, r.count, Long::plus)
            }
            pageToken = resp.pageToken
            pages++
        } while (pageToken != null && pages < 20)   // at most 20 pages of 1000 records
        // Sorting puts the largest source first.
        counts.map { (pkg, steps) -> SourceSteps(pkg, HcSync.sourceLabel(context, pkg), steps) }
            .sortedByDescending { it.steps }
    } catch (e: Exception) { emptyList() }
}
