/*
 * Exercises the group Compare screen through accessibility descriptions and two pure helpers. Two
 * walkers join a new group and post steps for today and a week earlier. The test then checks the
 * weekly raw ranking, paging back a week, the Race running totals, hiding members by their marker
 * toggles and scrubbing the chart with a tap. picksAndShortNames checks the default member picks
 * and the shortening of clashing first names.
 */
package com.zenrolix.vinestride

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class CompareTest : AppTest() {
    // Tabs and toggles sit above the fold once the readout was scrolled to: clicked through their action.
    private fun act(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick).also { settle() }
    /**
     * Matches a member's row by name and either marker state, so one helper flips the marker
     * whichever way it currently is.
     */
    private fun toggle(name: String) = compose.onNode(hasContentDescription("$name, ", substring = true) and
        (hasContentDescription("marker, shown", substring = true) or hasContentDescription("marker, hidden", substring = true)))
        .let(::act)
    private fun shown(name: String) = compose.onNode(hasContentDescription("$name, ", substring = true) and
        hasContentDescription("marker, shown", substring = true)).assertExists()

    @Test
    fun compareOverlaysRanksAndScrubs() {
        val me = signUp()
        val code = runBlocking { GroupApi.create(ctx, unique("Compare")) }.inviteCode
        val ana = Walker(unique("Ana"), code)
        val ben = Walker(unique("Ben"), code)
        val t = serverToday()
        ana.walk(t.toString() to 4000L, t.minusDays(7).toString() to 6000L)
        ben.walk(t.toString() to 2500L, t.minusDays(7).toString() to 1000L)
        launch()
        press("Groups")
        click("Compare")
        click("Week")
        said("Raw steps per week")
        said("1, ${ana.name}, 4,000 steps")
        said("2, ${ben.name}, 2,500 steps")
        // Previous moves back one week, so the ranking switches to the steps posted seven days
        // earlier.
        compose.onNodeWithContentDescription("Previous").performScrollTo().performClick()
        settle()
        said("1, ${ana.name}, 6,000 steps")
        said("2, ${ben.name}, 1,000 steps")
        act(compose.onNodeWithText("Race"))
        said("Running total per week")
        // Race adds the weeks up: Ana 4,000 + 6,000 = 10,000, Ben 2,500 + 1,000 = 3,500.
        said("1, ${ana.name}, 10,000 steps")
        said("2, ${ben.name}, 3,500 steps")
        // Members toggle off, but the last one shown stays.
        toggle(ana.name)
        // With Ana hidden, Ben moves up to rank 1.
        said("1, ${ben.name}, 3,500 steps")
        toggle(ben.name)
        // The signed-in walker is now the only one shown, so this toggle leaves the marker shown
        // and Ben's row is gone.
        toggle(me.name)
        shown(me.name)
        assertEquals(0, compose.onAllNodes(hasContentDescription(ben.name, substring = true) and
            hasContentDescription("steps", substring = true)).fetchSemanticsNodes().size)
        // A tap at the chart's left edge scrubs to the first week.
        compose.onNodeWithContentDescription("Running total per week", substring = true).performScrollTo().performTouchInput { click(centerLeft) }
        settle()
        // The first week is seven weeks before this week's start, so the chart spans eight weeks.
        see("Week of ${weekStart(t).minusWeeks(7).format(DateTimeFormatter.ofPattern("d MMM"))}")
    }

    @Test
    fun picksAndShortNames() {
        // With no third argument the result is 5 plus 2 and 7; with 9 it is just 5 and 9; with 5
        // absent from the list and 4 given, it is the first three listed.
        assertEquals(setOf(5, 2, 7), defaultPicks(listOf(2, 5, 7, 9), 5, null))
        assertEquals(setOf(5, 9), defaultPicks(listOf(2, 5, 7, 9), 5, 9))
        assertEquals(setOf(2, 7, 9), defaultPicks(listOf(2, 7, 9, 11), 5, 4))
        // Names sharing a first word gain the surname's initial; a first name used once stands
        // alone.
        assertEquals(listOf("Asha R.", "Asha K.", "Ben"), shortNames(listOf("Asha Rao", "Asha Kumar", "Ben Lee")))
    }
}
