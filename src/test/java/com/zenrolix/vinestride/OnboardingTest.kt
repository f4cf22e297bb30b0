/*
 * Walks through onboarding in the UI. It creates a profile from the default community invite,
 * tries a bad code and a foreign link, and signs in with a wrong and then the right passcode
 * before sync and phone setup. It also tries a name that is already taken. Each test runs inside
 * debug, and results are checked both on screen and through GroupApi.
 */
package com.zenrolix.vinestride

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class OnboardingTest : AppTest() {
    /**
     * On any failure, debug prints the Compose semantics tree and then rethrows, so the test still
     * fails but the log shows what was on screen.
     */
    private fun debug(block: () -> Unit) = try { block() } catch (e: Throwable) { println(compose.onRoot().printToString()); throw e }

    private fun type(field: String, text: String) {
        // Clearing first makes the typed text replace any prefilled value instead of appending to
        // it.
        compose.onNodeWithText(field).performTextClearance()
        compose.onNodeWithText(field).performTextInput(text)
        settle()
    }

    @Test
    fun createProfileFromCommunityInviteThenSkipToTabs() = debug {
        launch()
        // With no link, onboarding opens on the community invite.
        see("JOIN THE COMMUNITY GROUP")
        see("Vineyard walkers")
        scrollTap("Continue")
        see("Create your profile")
        see("You'll join Vineyard walkers.")
        // unique gives a fresh name, so creation does not hit the taken-name refusal tested below.
        val name = unique("New")
        type("Your name, as the group will see it", name)
        type("Choose a passcode", PASSCODE)
        // Creating a profile needs the community rules ticked.
        compose.onNodeWithText("Create profile and join").assertIsNotEnabled()
        compose.onNodeWithContentDescription("I agree to the community rules").performScrollTo().performClick()
        scrollTap("Create profile and join")
        see("Connect your steps")
        scrollTap("Skip for now")
        see("Ranks")
        see("Groups")
        seeNone("Connect your steps")
        // The server profile now holds the typed name.
        assertEquals(name, runBlocking { GroupApi.me(ctx) }.name)
    }

    @Test
    fun badInviteShowsErrorAndTryAgain() = debug {
        launch()
        // An unknown code shows the not-found error and keeps Continue disabled, and Try again
        // shows the same error.
        type("Joining link or code", "nosuchcode")
        see("That joining link was not found")
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        scrollTap("Try again")
        see("That joining link was not found")
        // A link to another host gets its own message, distinct from an unknown code.
        type("Joining link or code", "https://elsewhere.example/join/vineyard")
        see("Use a Vine & Stride joining link.")
        // A full link to the invite host resolves.
        type("Joining link or code", "https://invites.example/join/vineyard")
        see("YOU'RE INVITED TO WALK WITH")
    }

    @Test
    fun signInThenSyncAndPhoneSetupToTabs() = debug {
        // Walker creates an existing account to sign into, and grantHealth lets "Sync and
        // continue" read steps.
        val walker = Walker()
        grantHealth()
        launch()
        scrollTap("I already walk")
        see("Welcome back")
        type("Your name", walker.name)
        // A wrong passcode keeps the user on sign-in with an error; the right one moves on.
        type("Passcode", "wrong-code")
        scrollTap("Sign in")
        see("That passcode does not match this profile.")
        type("Passcode", PASSCODE)
        scrollTap("Sign in")
        scrollTap("Sync and continue")
        settle()
        // The phone setup step, then the tabs.
        see("Battery and autostart")
        scrollTap("Continue")
        see("Ranks")
        seeNone("Battery and autostart")
    }

    @Test
    fun createWithTakenNameIsRefused() = debug {
        // The Walker already holds the name, so creation is refused and the steps screen never
        // appears.
        val walker = Walker()
        launch()
        scrollTap("Continue")
        type("Your name, as the group will see it", walker.name)
        type("Choose a passcode", PASSCODE)
        compose.onNodeWithContentDescription("I agree to the community rules").performScrollTo().performClick()
        scrollTap("Create profile and join")
        see("A walker with that name already exists.")
        seeNone("Connect your steps")
    }
}
