/*
 * Tests the Edit profile screen, reached from Me and then Settings. Fields are cleared and
 * refilled, Save is tapped, and the result is checked on screen and read back through GroupApi.me.
 * The tests cover saving all four text fields and a refused empty name that leaves the stored name
 * unchanged. They also cover a photo picked through a stubbed content picker, uploaded and then
 * removed.
 */
package com.zenrolix.vinestride

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EditProfileTest : AppTest() {
    /**
     * Clears first so the old value is replaced; an empty text skips input and leaves the field
     * empty.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).run {
        performScrollTo()
        performTextClearance()
        if (text.isNotEmpty()) performTextInput(text)
    }

    private fun openEditProfile() {
        launch()
        press("Me")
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
        // Back from Settings shows the Me screen with the new name and status.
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
        // The save was refused, so the server still has the old name.
        assertEquals(me.name, runBlocking { GroupApi.me(ctx) }.name)
    }

    @Test
    fun uploadsAPickedPictureAndRemovesIt() {
        signUp()
        val file = java.io.File(ctx.cacheDir, "walk.png")
        // A real 300 by 200 PNG in the cache directory gives the picker a readable image to
        // return.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file)
        openEditProfile()
        click("Choose photo")
        // The picker answers with the chosen file, as the system's content picker does.
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            // The screen must ask with ACTION_GET_CONTENT; the reply carries the file's Uri as its
            // data.
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        settle()
        assertNotNull(runBlocking { GroupApi.me(ctx) }.photoUrl)
        click("Remove photo")
        // With the photo gone the remove button disappears, and the server reports no photo URL.
        seeNone("Remove photo")
        assertNull(runBlocking { GroupApi.me(ctx) }.photoUrl)
    }
}
