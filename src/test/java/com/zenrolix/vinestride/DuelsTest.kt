/*
 * Covers duels from both sides against the test server. Walkers post challenges through the duels
 * API, and the signed-in user answers them in the UI. The server's walks clock is pushed four days
 * ahead to end a live duel, then restored in finally. A third test calls duelView and duelLabel
 * directly on a fixed date for each status and winner.
 */
package com.zenrolix.vinestride

import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import walkboard.KOLKATA

class DuelsTest : AppTest() {
    /**
     * Challenges by name for 3 days; the response is not checked here.
     */
    private fun challenge(by: Walker, name: String) = by.call("POST", "/api/duels", JSONObject().put("opponentName", name).put("days", 3))

    @Test
    fun incomingDuelIsAnsweredGoesLiveAndEnds() {
        val me = signUp()
        val ana = Walker(unique("Ana"))
        val ben = Walker(unique("Ben"))
        ana.walk(serverToday().toString() to 3000L)
        challenge(ana, me.name)
        // Ben challenges after Ana, so his duel is the newest.
        challenge(ben, me.name)
        launch()
        // Today's card shows the incoming duels and opens the list.
        scrollTap("${ana.name} challenged you")
        see("0 won · 0 lost")
        click("Decline") // Ben's, the newest
        see("Declined")
        click("Accept")
        // Ana walked 3,000 today and the user nothing, so the gap is 3,000 with all 3 days left.
        see("Behind by 3,000 · 3 days left")
        assertEquals("live", ana.call("GET", "/api/duels").getJSONArray("duels").getJSONObject(0).getString("status"))
        // Four days on, the duel is over: Ana won.
        server!!.walks.clock = Clock.offset(Clock.system(KOLKATA), Duration.ofDays(4))
        try {
            scrollTap("Back")
            press("Me")
            click("Duels")
            see("You lost")
            // The loss is counted; the declined duel counts neither way.
            see("0 won · 1 lost")
        } finally {
            server!!.walks.clock = Clock.system(KOLKATA)
        }
    }

    @Test
    fun challengeFromAProfileAndAnUnknownName() {
        signUp()
        val code = runBlocking { GroupApi.create(ctx, unique("Duel")) }.inviteCode
        val ana = Walker(unique("Ana"), code)
        val ben = Walker(unique("Ben"), code)
        ana.walk(serverToday().toString() to 100L)
        ben.walk(serverToday().toString() to 100L)
        launch()
        press("Groups")
        click(ana.name)
        click("Duel")
        press("7 days")
        press("Send challenge")
        see("Waiting for ${ana.name}")
        val duel = ana.call("GET", "/api/duels").getJSONArray("duels").getJSONObject(0)
        // Seen from Ana's side she is the opponent, with the 7 days chosen in the sheet.
        assertEquals("opponent" to 7, duel.getString("role") to duel.getInt("days"))
        // A walker who is gone by that name: the server's message shows in the sheet, which stays open.
        scrollTap("Back")
        scrollTap("Back")
        click(ben.name)
        // Ben renames himself after his profile was opened, so the challenge goes to a name no
        // walker has any more.
        ben.call("POST", "/api/me/profile", JSONObject().put("name", unique("Bea")))
        click("Duel")
        press("Send challenge")
        see("No walker called \"${ben.name}\".")
        see("Duel ${ben.name}")
    }

    @Test
    fun duelStatesAndLabels() {
        val t = LocalDate.of(2026, 12, 18)
        fun duel(status: DuelStatus, mine: Boolean = true, winner: Int? = null) =
            Duel(1, DuelFoe(9, "Ana Rao", ""), mine, t.minusDays(1), t.plusDays(1), status, null, 1200, 2000, winner)
        assertEquals(DuelView.Waiting, duelView(duel(DuelStatus.Open), t))
        assertEquals(DuelView.Incoming, duelView(duel(DuelStatus.Open, mine = false), t))
        // 2000 - 1200 = 800 behind, with 2 days left from t to t+1.
        assertEquals("Behind by 800 · 2 days left", duelLabel(duelView(duel(DuelStatus.Live), t), "Ana"))
        // Winner 9 is the foe's id, so the duel is lost; winner 4 reads as won; no winner reads as
        // a draw.
        assertEquals(listOf(DuelView.Lost, DuelView.Won, DuelView.Draw),
            listOf(9, 4, null).map { duelView(duel(DuelStatus.Done, winner = it), t) })
    }
}
