/*
 * Checks that both intent actions used by Health Connect reach PrivacyRationaleActivity, that the
 * screen shows its text, and that Back finishes it.
 */
package com.zenrolix.vinestride

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PrivacyRationaleTest : AppTest() {
    /** Health Connect finds the app's rationale screen by its intent filter and starts it. */
    private fun rationale(intent: Intent): Intent {
        // resolveActivity, limited to this package, finds the activity whose filter matches; the
        // !! fails the test if none does.
        val found = ctx.packageManager.resolveActivity(intent.setPackage(ctx.packageName), 0)!!.activityInfo
        // An explicit class makes ActivityScenario start exactly the activity that was resolved.
        return intent.setClassName(found.packageName, found.name)
    }

    @Test
    fun healthConnectRationaleShowsAndBackFinishes() {
        // Android 14's entry leads to the same screen.
        val usage = rationale(Intent("android.intent.action.VIEW_PERMISSION_USAGE").addCategory("android.intent.category.HEALTH_PERMISSIONS"))
        assertEquals(PrivacyRationaleActivity::class.java.name, usage.component!!.className)
        ActivityScenario.launch<PrivacyRationaleActivity>(rationale(Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"))).use { screen ->
            settle()
            see("How Vine & Stride uses your health data")
            see("reads only steps and walking distance")
            compose.onNodeWithText("Back").performScrollTo().performClick()
            settle()
            // Back finishes the activity instead of navigating inside it.
            screen.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
