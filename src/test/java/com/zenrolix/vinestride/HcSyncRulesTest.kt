/*
 * Tests HcSync's two readers directly against Health Connect on a fixed day. Steps go in through
 * insertSteps, and distances through the local walked helper. readDays should give one DayEntry
 * per day with steps, with outliers capped and the distance rounded. readHours should keep only
 * records that fit inside a single local hour.
 */
package com.zenrolix.vinestride

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class HcSyncRulesTest : AppTest() {
    private val zone get() = ZoneId.systemDefault()
    private val day = LocalDate.of(2026, 3, 2)
    private fun at(d: LocalDate, h: Int, m: Int = 0) = d.atTime(h, m).atZone(zone).toInstant()
    private val hc get() = HealthConnectClient.getOrCreate(ctx)
    /**
     * Inserts one distance record from 9 to 10 on the given day.
     */
    private fun walked(d: LocalDate, km: Double) = hc.insertRecords(
        listOf(DistanceRecord(at(d, 9), null, at(d, 10), null, Length.kilometers(km), Metadata(DataOrigin("w")))),
    )

    @Test
    fun readDaysDropsEmptyDaysAndCapsOutliers() = runBlocking {
        insertSteps("w", at(day, 9), at(day, 10), 250_000)
        walked(day, 400.0)
        insertSteps("w", at(day.plusDays(1), 9), at(day.plusDays(1), 10), 0)
        insertSteps("w", at(day.plusDays(2), 9), at(day.plusDays(2), 10), 3000)
        walked(day.plusDays(2), 2.346)
        // Traced: 250,000 steps are capped at 200,000 and 400 km comes back null, the zero-step
        // day is dropped, and 2.346 km rounds to 2.35.
        assertEquals(
            listOf(DayEntry(day, 200_000, null), DayEntry(day.plusDays(2), 3000, 2.35)),
            HcSync.readDays(hc, day, day.plusDays(3)),
        )
    }

    @Test
    fun readHoursKeepsOnlyRecordsThatFitAnHour() = runBlocking {
        val from = at(day, 0)
        val to = at(day.plusDays(1), 0)
        insertSteps("w", at(day, 9), at(day, 11), 6000)
        // A 9-to-11 record spans two hours, so nothing comes back.
        assertEquals(emptyList<HourEntry>(), HcSync.readHours(hc, from, to, zone))
        insertSteps("w", at(day, 14), at(day, 14, 30), 900)
        // A 14:00 to 14:30 record fits hour 14 and is keyed by local date and hour.
        assertEquals(listOf(HourEntry("2026-03-02T14", 900)), HcSync.readHours(hc, from, to, zone))
    }
}
