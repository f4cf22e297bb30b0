/*
 * Checks the update offer. The server's default latest.json yields an update pill that opens the
 * APK link. A latest.json written by the test, read from a temporary data folder named by the
 * walkboard.data property, yields no offer when it is not newer and an error when its link points
 * to another host.
 */
package com.zenrolix.vinestride

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    private fun openSettings() {
        press("Me")
        compose.onNodeWithContentDescription("Settings").performClick()
        settle()
    }

    @Test
    fun newerVersionShowsPillAndInSettings() {
        signUp()
        launch()
        tap("Update 1.8.0")
        scenario.onActivity {
            assertEquals("https://updates.example/vine-and-stride-1.8.0.apk", shadowOf(it).nextStartedActivity.dataString)
        }
        openSettings()
        see("Version 1.8.0 is available.")
    }

    @Test
    fun sameVersionOrUntrustedLinkShowsNoUpdate() {
        // The server publishes another latest.json from its data folder.
        val data = Files.createTempDirectory("walkboard").toFile()
        File("stubs/server/journey.json").copyTo(File(data, "journey.json"))
        val latest = File(data, "latest.json")
        // Written before the app starts, so the check at launch already sees it.
        latest.writeText("""{"versionCode": 17, "versionName": "1.7.0", "url": "https://updates.example/a.apk"}""")
        System.setProperty("walkboard.data", data.path)
        try {
            signUp()
            launch()
            seeNone("Update 1.")
            openSettings()
            scrollTap("Check for updates")
            see("No newer version found")
            // Changed while the app runs; the next check reads the new file.
            latest.writeText("""{"versionCode": 19, "versionName": "1.9.0", "url": "https://elsewhere.example/a.apk"}""")
            scrollTap("Check for updates")
            see("Could not check for updates.")
            seeNone("1.9.0")
        } finally {
            // Cleared in finally so later tests get the server's default data.
            System.clearProperty("walkboard.data")
            data.deleteRecursively()
        }
    }
}
