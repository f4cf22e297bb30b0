/*
 * Checks route progress in two ways. The UI test pushes everyone's distance past a chosen stop
 * through the data API, then reads the accessibility text of the Today card and the route screen.
 * The logic test calls journeyProgress on a hand-built Journey. The UI test reads the stops and
 * the community total from the server first, so its expected strings follow whatever route the
 * server serves.
 */
package com.zenrolix.vinestride

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class JourneyTest : AppTest() {

    @Test
    fun routeCardAndScreenShowReachedNextAndLockedStops() {
        signUp()
        val walker = Walker()
        // Turns the JSON array into a list of stop objects, in the order the server lists them.
        val stops = walker.call("GET", "/journey.json").getJSONArray("stops").let { a -> (0 until a.length()).map(a::getJSONObject) }
        val km0 = walker.call("GET", "/api/public/summary").getJSONObject("community").getDouble("totalKm")
        // Everyone's km brought to 1 km past the first stop still ahead.
        val i = stops.indexOfFirst { it.getDouble("km") > km0 + 1 }
        // Distance to add so the total lands 1 km past stop i. For example, 30 km walked and a
        // stop at 40 km gives 11 km.
        var left = stops[i].getDouble("km") + 1 - km0
        val entries = JSONArray()
        var day = serverToday()
        // Each day's entry carries at most 250 km, one day further back on each pass. For example,
        // 600 km left posts 250, 250 and 100 km.
        while (left > 0) {
            entries.put(JSONObject().put("date", day.toString()).put("steps", 1000).put("distanceKm", minOf(left, 250.0)))
            left -= 250.0; day = day.minusDays(1)
        }
        walker.call("POST", "/api/v1/data", JSONObject().put("entries", entries))
        fun title(n: Int) = stops[n].getString("title")
        fun note(n: Int) = stops[n].getString("note")
        launch()
        // Stop positions on the card are counted from 1, hence i + 1.
        said("Estate Route, ${i + 1} of ${stops.size} stops. At ${title(i)}. ")
        said("kilometres to ${title(i + 1)}. ")
        compose.onNodeWithContentDescription("Open the route", substring = true).performScrollTo().performClick()
        settle()
        // The newest reached stop shows its note; the next and locked stops never do.
        said("${title(i)}, ${stops[i].getInt("km")} kilometres, reached. ${note(i)}")
        // Stop numbers are also counted from 1, so the stop at index i + 1 reads as "Stop i + 2".
        said("Stop ${i + 2}, ${title(i + 1)}, ${stops[i + 1].getInt("km")} kilometres, next")
        said("Stop ${i + 3}, ${title(i + 2)}, ${stops[i + 2].getInt("km")} kilometres, locked")
        seeNone(note(i + 1))
        // Tapping an earlier reached stop opens its note instead.
        tap(title(0))
        see(note(0))
        seeNone(note(i))
    }

    @Test
    fun progressSortsStopsCountsExactKmAndClamps() {
        // The stops are listed out of km order, and the expected values show that progress sorts
        // them. At 15 km, A and B are reached, so 2 of 3 are unlocked and C is next.
        val journey = Journey("R", 0.0, listOf(JourneyStop(40.0, "C", "", ""), JourneyStop(0.0, "A", "", ""), JourneyStop(15.0, "B", "", "")))
        val at15 = journeyProgress(journey, 15.0)
        assertEquals(listOf(2, 3), listOf(at15.unlocked, at15.stopCount))
        assertEquals(listOf("B", "C"), listOf(at15.current?.title, at15.next?.title))
        // The distance to C is 40 − 15.
        assertEquals(25.0, at15.kmToNext, 0.0)
        // No route length given: 460 km.
        assertEquals(460.0, at15.totalKm, 0.0)
        // Below zero, km clamps to 0.0, and the stop at 0 km still counts as reached.
        val below = journeyProgress(journey, -5.0)
        assertEquals(listOf(0.0, 1.0), listOf(below.km, below.unlocked.toDouble()))
        assertEquals(0f, below.fraction)
        // On a 100 km route at 150 km there is no next stop, kmToNext is 0 and the fraction clamps
        // to 1.
        val past = journeyProgress(journey.copy(totalKm = 100.0), 150.0)
        assertNull(past.next)
        assertEquals(listOf(0.0, 1.0), listOf(past.kmToNext, past.fraction.toDouble()))
    }
}
