/*
 * Drives the app with joining links that arrive as VIEW intents, both at cold start and to an
 * activity that is already running. Each test first has a separate walker create a fresh group
 * over the server API. It then checks what onboarding or the Groups join field shows for that
 * group's link. The last test checks that malformed links leave the current screen as it was.
 */
package com.zenrolix.vinestride

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.platform.app.InstrumentationRegistry
import org.json.JSONObject
import org.junit.Test

class JoinLinkTest : AppTest() {
    /**
     * setClass pins the intent to MainActivity, so the URL cannot resolve to any other handler.
     */
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(ctx, MainActivity::class.java)

    /** A group another walker made, and its joining link. */
    private fun group(): Pair<String, String> {
        // A different Walker creates the group, so the user under test is not already a member and
        // joining has an effect.
        val g = Walker().call("POST", "/api/groups", JSONObject().put("name", unique("Vines"))).getJSONObject("group")
        return g.getString("name") to g.getString("inviteUrl")
    }

    /** The link as Android hands it to the running app (singleTop). */
    private fun deliver(url: String) {
        // callActivityOnNewIntent hands the link to the live activity, as a singleTop launch
        // would, instead of starting a new one.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link(url)) }
        settle()
    }

    @Test
    fun coldStartLinkPrefillsOnboarding() {
        val (name, url) = group()
        launch(link(url))
        see(url)
        see("YOU'RE INVITED TO WALK WITH")
        see(name)
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        settle()
        see("You'll join $name.")
    }

    @Test
    fun linkWhileSignedInOpensGroupsJoinField() {
        val (name, url) = group()
        signUp()
        launch()
        deliver(url)
        // Scrolling to the link text checks that the join field was prefilled with it.
        compose.onNodeWithText(url).performScrollTo()
        compose.onNodeWithText("Join").performScrollTo().performClick()
        settle()
        see("Joined $name")
    }

    @Test
    fun badLinksAreIgnored() {
        // This link uses plain http, so it is rejected and onboarding stays on its default
        // community screen.
        launch(link("http://invites.example/join/vineyard"))
        see("JOIN THE COMMUNITY GROUP")
        seeNone("invites.example")
        scenario.close()
        signUp()
        launch()
        // Another host, another path, and a code of capitals are each dropped; Today stays.
        listOf("https://elsewhere.example/join/vineyard", "https://invites.example/open/vineyard",
            "https://invites.example/join/VINEYARD").forEach { deliver(it) }
        seeNone("Invite link or code")
        see("steps to go")
    }
}
