package com.zenrolix.vinestride

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EditProfileTest : AppTest() {
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick().also { settle() }

    private fun type(label: String, text: String) = compose.onNodeWithText(label).run {
        performScrollTo()
        performTextClearance()
        if (text.isNotEmpty()) performTextInput(text)
    }

    private fun openEditProfile() {
        launch()
        compose.onNodeWithText("Me").performClick()
        settle()
        compose.onNodeWithContentDescription("Settings").performClick()
        settle()
        click("Edit profile")
    }

    @Test
    fun savesNameBioStatusAndCity() {
        signUp()
        openEditProfile()
        val name = unique("Renamed")
        type("Name", name)
        type("Bio", "Vines at dawn")
        type("Status", "Out walking")
        type("City", "Nashik")
        click("Save")
        // Saving returns to Settings, where it was opened from.
        see("Daily goal")
        val me = runBlocking { GroupApi.me(ctx) }
        assertEquals(listOf(name, "Vines at dawn", "Out walking", "Nashik"), listOf(me.name, me.bio, me.status, me.city))
        click("Back")
        see(name)
        see("Out walking")
    }

    @Test
    fun emptyNameShowsTheServersError() {
        val me = signUp()
        openEditProfile()
        type("Name", "")
        click("Save")
        see("Enter a name of 2-30 characters.")
        assertEquals(me.name, runBlocking { GroupApi.me(ctx) }.name)
    }

    @Test
    fun removesThePhoto() {
        signUp()
        runBlocking { GroupApi.useGooglePhoto(ctx) }
        openEditProfile()
        click("Remove photo")
        seeNone("Remove photo")
        assertNull(runBlocking { GroupApi.me(ctx) }.photoUrl)
    }
}
