/*
 * Walks the Groups tab through its main flows against the test server. Groups and members are set
 * up through GroupApi or Walker calls. The UI is then driven by text, content descriptions and
 * sheets. Results are read back from the server or from the share intent. The tests cover the
 * board and invite sharing, owner settings and member removal, and joining by link and creating a
 * group. They also cover the Near you list of city walkers and open groups, and reporting and then
 * blocking a group.
 */
package com.zenrolix.vinestride

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GroupsTest : AppTest() {
    /**
     * Finds a node by part of its description, scrolls it into view, clicks it and settles.
     */
    private fun described(text: String) = compose.onNodeWithContentDescription(text, substring = true).performScrollTo().performClick().also { settle() }
    /**
     * Fields inside a sheet are not scrolled to; each entry settles for 600 so the screen can
     * react.
     */
    private fun type(label: String, text: String, sheet: Boolean = false) = compose.onNodeWithText(label).run {
        if (!sheet) performScrollTo()
        performTextClearance(); performTextInput(text); settle(600)
    }

    @Test
    fun boardWeekWaitingInviteAndSwitching() {
        signUp()
        val g = runBlocking { GroupApi.create(ctx, unique("Vines")) }
        val ana = Walker(unique("Ana"), g.inviteCode)
        val ben = Walker(unique("Ben"), g.inviteCode)
        ana.walk(serverToday().toString() to 4000L)
        launch()
        press("Groups")
        see(g.name)
        // The user plus Ana and Ben make three walkers.
        see("3 walkers")
        see("4,000 steps")
        see("4000 / 70000")
        // Ben has no steps yet, so he shows as waiting rather than with a count.
        compose.onNodeWithContentDescription("${ben.name}, waiting for first sync").assertExists()
        see(g.inviteUrl)
        click("Share invite link")
        // The shared text must end with the group's invite URL.
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(g.inviteUrl))
        compose.onNodeWithText("+ Group").performScrollTo() // the chips sit just under it
        click("Vineyard walkers")
        // Switching to Vineyard walkers hides Ana's row; switching back shows it.
        seeNone(ana.name)
        click(g.name)
        see(ana.name)
    }

    @Test
    fun ownerSavesSettingsAndRemovesAMember() {
        signUp()
        val g = runBlocking { GroupApi.create(ctx, unique("Owned")) }
        val ana = Walker(unique("Ana"), g.inviteCode)
        ana.walk(serverToday().toString() to 3000L)
        launch()
        press("Groups")
        described("Group settings")
        type("City", "Nashik", sheet = true)
        // Turns on the open-to-city switch by its description.
        compose.onNodeWithContentDescription("Open this group to walkers in the city").performClick()
        press("Save")
        val saved = runBlocking { GroupApi.groups(ctx) }.single { it.id == g.id }
        // Both the city and the open flag were saved on the server.
        assertEquals("Nashik" to true, saved.city to saved.isOpen)
        described("Options for ${ana.name}")
        compose.onNodeWithText("Remove from group").performClick()
        // Removing a member asks for confirmation first.
        press("OK")
        seeNone(ana.name)
        // Only the owner is left after Ana is removed.
        assertEquals(1, runBlocking { GroupApi.groups(ctx) }.single { it.id == g.id }.memberCount)
    }

    @Test
    fun joinByLinkRefusingMalformedOnesAndCreate() {
        val owner = Walker(unique("Owner"))
        // A group made by another walker supplies a real invite URL to join with.
        val other = owner.call("POST", "/api/groups", JSONObject().put("name", unique("Hikers"))).getJSONObject("group")
        signUp()
        launch()
        press("Groups")
        // A link on another host with a non-https scheme is refused with one message; an https
        // link with an upper-case code gets the invalid-link message.
        type("Invite link or code", "ftp://elsewhere.example/join/abcdef")
        click("Join")
        see("That link isn't a Vine Stride invite.")
        type("Invite link or code", "https://invites.example/join/NOT-A-CODE")
        click("Join")
        see("Enter a valid joining link.")
        type("Invite link or code", other.getString("inviteUrl"))
        click("Join")
        see("Joined ${other.getString("name")}")
        // The + Group sheet creates the group and hands on its link.
        val name = unique("Family")
        click("+ Group")
        type("Family group name", name, sheet = true)
        // More than one node reads Create; the last one is clicked.
        compose.onAllNodesWithText("Create").onLast().performClick()
        settle()
        compose.onNodeWithText("Share link").performClick()
        // The text shared after creating names the new group.
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT)!!.contains("Walk with me in $name"))
        assertTrue(runBlocking { GroupApi.groups(ctx) }.map { it.name }.containsAll(listOf(name, other.getString("name"))))
    }

    @Test
    fun nearYouCityWalkersAndOpenGroups() {
        val city = unique("Nashik")
        val near = Walker(unique("Neha"))
        // Neha is discoverable in the same city, with a status the list should show.
        near.call("POST", "/api/me/profile", JSONObject().put("city", city).put("discoverable", true).put("status", "Morning loops"))
        val owner = Walker(unique("Owner"))
        val open = owner.call("POST", "/api/groups", JSONObject().put("name", unique("Loops"))).getJSONObject("group")
        // The owner opens the group to the same city, so it is offered to walkers there.
        owner.call("POST", "/api/groups/${open.getInt("id")}/settings", JSONObject().put("isOpen", true).put("city", city))
        signUp()
        launch()
        press("Groups")
        click("Add your city")
        // Saving the same unique city brings both Neha and the open group into Near you.
        type("City", city)
        click("Save")
        see(near.name)
        see("Morning loops")
        described("Join ${open.getString("name")}")
        see(open.getString("name"))
        // Joining from the list makes the group one of the user's.
        assertTrue(runBlocking { GroupApi.groups(ctx) }.any { it.id == open.getInt("id") })
    }

    @Test
    fun reportAndBlockAGroup() {
        val owner = Walker(unique("Owner"))
        val g = owner.call("POST", "/api/groups", JSONObject().put("name", unique("Rowdy"))).getJSONObject("group")
        signUp()
        // Joined through the API, so the report and block act on a group the user is in.
        runBlocking { GroupApi.join(ctx, g.getString("inviteCode")) }
        launch()
        press("Groups")
        click("Report")
        compose.onNodeWithContentDescription("Spam or scams").performClick()
        press("Send report")
        see("Report received")
        compose.onNodeWithText("Done").performClick()
        click("Block")
        // The second Block is the confirming button.
        compose.onAllNodesWithText("Block").onLast().performClick()
        settle()
        seeNone(g.getString("name"))
        // The group is gone from the user's list on screen and on the server.
        assertTrue(runBlocking { GroupApi.groups(ctx) }.none { it.id == g.getInt("id") })
    }
}
