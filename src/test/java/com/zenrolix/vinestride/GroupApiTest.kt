/*
 * Checks two GroupApi rules without the UI. inviteCode turns a blank entry, a bare code or an
 * https joining link into a code. It refuses other schemes, hosts, paths and malformed codes with
 * their own messages. The second test shows that a 401 signs the user out of AppState and clears
 * the saved token, while other failures leave the session alone.
 */
package com.zenrolix.vinestride

import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GroupApiTest : AppTest() {
    @Test
    fun inviteCodeTakesJoiningLinksAndBareCodes() {
        // A blank entry falls back to the default group code; spaces and a trailing slash are
        // trimmed.
        assertEquals("vineyard", GroupApi.inviteCode("  "))
        assertEquals("fam-42x", GroupApi.inviteCode(" fam-42x "))
        assertEquals("fam-42x", GroupApi.inviteCode("https://invites.example/join/fam-42x/"))
        // Gives the thrown message, or null when the value is accepted.
        fun refused(value: String) = runCatching { GroupApi.inviteCode(value) }.exceptionOrNull()?.message
        assertEquals("Use a Vine & Stride joining link.", refused("http://invites.example/join/fam-42x"))
        // A host that merely starts with the joining host is refused like any other host.
        assertEquals("Use a Vine & Stride joining link.", refused("https://invites.example.evil.com/join/fam-42x"))
        assertEquals("Use a group joining link.", refused("https://invites.example/fam-42x"))
        // An upper-case code and a three-letter one are both refused.
        assertEquals("Enter a valid joining link.", refused("FAM-42X"))
        assertEquals("Enter a valid joining link.", refused("fam"))
        assertEquals("Enter a valid joining link.", refused("invites.example/join/fam-42x"))
        assertNotNull(refused("https://invites.example/join/fam 42x"))
    }

    @Test
    fun a401SignsOutWhileOtherFailuresKeepTheSession() = runBlocking {
        val me = signUp()
        val app = AppState(ctx)
        val today = LocalDate.now()
        assertEquals(Load.Failed("Group not found."), app.attempt { GroupApi.board(ctx, 999_999, "today") })
        // dayLines for a missing group gives an empty map instead of throwing.
        assertEquals(emptyMap<Int, DayLine>(), GroupApi.dayLines(ctx, 999_999, listOf(me.id), today))
        assertTrue(app.signedIn)
        Prefs(ctx).token = "ended"
        // With the ended token the call throws an ApiError with status 401.
        assertEquals(401, (runCatching { GroupApi.dayLines(ctx, 1, listOf(me.id), today) }.exceptionOrNull() as ApiError).status)
        assertEquals(Load.Failed("Unauthorized"), app.attempt { GroupApi.me(ctx) })
        assertFalse(app.signedIn)
        assertEquals("Your session has ended. Please sign in again.", app.notice)
        assertEquals("", Prefs(ctx).token)
    }
}
