package com.zenrolix.vinestride

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class StepSensorTest {
    private val day = LocalDate.of(2026, 4, 30)

    @Test
    fun bookCreditsTheDeltaSinceTheBaseline() {
        val before = mapOf(day to 100L)
        // No baseline yet: nothing is booked.
        assertEquals(before, StepSensor.book(before, -1, 5000, day))
        assertEquals(mapOf(day to 350L), StepSensor.book(before, 1000, 1250, day))
        // A counter below the baseline means a reboot: the fresh count is the delta.
        assertEquals(mapOf(day to 400L), StepSensor.book(before, 1000, 300, day))
        // A zero delta adds no entry.
        assertEquals(emptyMap<LocalDate, Long>(), StepSensor.book(emptyMap(), 700, 700, day))
    }

    @Test
    fun bookKeepsThirtyDaysIncludingToday() {
        val days = mapOf(LocalDate.of(2026, 3, 31) to 10L, LocalDate.of(2026, 4, 1) to 20L)
        assertEquals(mapOf(LocalDate.of(2026, 4, 1) to 20L, day to 5L), StepSensor.book(days, 0, 5, day))
    }
}
