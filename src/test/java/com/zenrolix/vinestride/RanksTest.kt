/*
 * Builds a new group with three walkers whose days are posted through the server. On the Ranks tab
 * it checks card order, place arrows, streak and gap text under the Steps and Fair metrics and the
 * Today and Week ranges. It also checks the empty state once the user's only group is blocked.
 */
package com.zenrolix.vinestride

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class RanksTest : AppTest() {
    /**
     * top gives a node's y position, and order sorts the names by it, so order passes only when
     * the cards run top to bottom as listed.
     */
    private fun top(name: String) = compose.onNode(hasText(name, substring = true)).fetchSemanticsNode().positionInRoot.y
    private fun order(vararg names: String) = assertEquals(names.toList(), names.sortedBy(::top))
    /**
     * card matches one node that holds both the name and the text, either as text or inside its
     * content description.
     */
    private fun card(name: String, text: String) =
        compose.onNode(hasText(name, substring = true) and (hasText(text) or hasContentDescription(text, substring = true))).assertExists()

    @Test
    fun boardRanksByRangeAndMetric() {
        signUp()
        val code = runBlocking { GroupApi.create(ctx, unique("Ranks")) }.inviteCode
        // Each walker is created with the new group's invite code.
        val (ana, ben, cy) = listOf("Ana", "Ben", "Cy").map { Walker(unique(it), code) }
        val t = serverToday()
        fun d(n: Long) = t.minusDays(n).toString()
        ana.walk(d(0) to 8000L, d(1) to 2000L)
        ben.walk(d(0) to 5000L, d(1) to 9000L)
        // Cy's goal of 2000 makes each 3000-step day a goal day, and 150% under Fair.
        cy.call("POST", "/api/me/profile", JSONObject().put("goalSteps", 2000))
        cy.walk(d(0) to 3000L, d(1) to 3000L, d(2) to 3000L, d(3) to 3000L)
        launch()
        press("Ranks")
        // Today by steps; places against yesterday (Ben, Cy, Ana); Cy's four goal days.
        order(ana.name, ben.name, cy.name)
        // Today Ana 8000, Ben 5000, Cy 3000; yesterday Ben 9000, Cy 3000, Ana 2000. So Ana climbs
        // two places, Ben drops one, and Ana leads by 3,000.
        card(ana.name, "▲ 2")
        card(ben.name, "▼ 1")
        compose.onNode(hasContentDescription("4-day streak", substring = true) and hasAnyAncestor(hasText(cy.name, substring = true))).assertExists()
        card(ana.name, "+3,000 steps ahead")
        // Fair: percent of each walker's own goal.
        tap("Fair")
        order(cy.name, ana.name, ben.name)
        card(cy.name, "150%")
        tap("Steps")
        tap("Week")
        // Over the week Ben has 14,000, Cy 12,000 and Ana 10,000.
        order(ben.name, cy.name, ana.name)
        card(ben.name, "14,000 steps")
        compose.onNode(hasText(cy.name, substring = true)).performScrollTo().performClick()
        settle()
        see("Nudge")
        see("Duel")
    }

    @Test
    fun withoutAGroupRanksSaySo() {
        signUp()
        // Blocking the user's single group leaves them with none.
        runBlocking { GroupApi.block(ctx, "group", GroupApi.groups(ctx).single().id) }
        launch()
        press("Ranks")
        see("No group yet")
        tap("Groups")
        see("You are not in a group yet")
    }
}
