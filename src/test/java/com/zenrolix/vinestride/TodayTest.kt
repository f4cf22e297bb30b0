package com.zenrolix.vinestride

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Test

class TodayTest : AppTest() {
    @Test
    fun todayShowsSyncedSteps() {
        signUp()
        grantHealth()
        val now = Instant.now()
        insertSteps("com.sec.android.app.shealth", now.minus(2, ChronoUnit.HOURS), now.minus(1, ChronoUnit.HOURS), 4321)
        launch()
        settle(6000)
        see("4,321")
    }
}
