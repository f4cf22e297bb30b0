package com.zenrolix.vinestride

import kotlinx.coroutines.runBlocking
import org.junit.Test

class TodayTest : AppTest() {
    private val HEALTH = "com.sec.android.app.shealth"

    @Test
    fun todayShowsHeroFamilyAndCards() {
        val me = signUp()
        val family = runBlocking { GroupApi.create(ctx, unique("Fam")) }
        val rival = Walker(invite = family.inviteCode)
        rival.walk(serverToday().toString() to 6000L)
        grantHealth()
        insertSteps(HEALTH, ago(180), ago(120), 4000)
        launch()
        settle(6000)
        // Header: the newest family group and a sync chip that has synced.
        see(family.name)
        see("Synced")
        // Hero: ring, km, pace, goal left and the rank chip naming the walker above.
        said("4,000 of 10,000 steps")
        said("kilometres")
        said("steps an hour")
        said("6,000 steps to go")
        said("Rank 2 of 2, 2,000 steps behind ${rival.name}")
        // Family strip of the selected group, with its total.
        said("${me.name}, 4,000 steps")
        said("${rival.name}, 6,000 steps, 60 percent of goal, leading")
        said("Group total 10,000 steps")
        // No duels: no card. Week, journey and harvest cards follow.
        seeNone("Duels")
        see("This week")
        see("Estate Route")
        see("harvest")
        // New steps, synced from the chip: the hero pops up the gain.
        insertSteps(HEALTH, ago(90), ago(80), 500)
        tap("Synced")
        see("+500")
        said("4,500 of 10,000 steps")
    }
}
