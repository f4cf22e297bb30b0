package com.zenrolix.vinestride

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import walkboard.WalkServer

@RunWith(RobolectricTestRunner::class)
class M4Trial {
    private val server = WalkServer.start()
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private fun settle(n: Int = 15) = repeat(n) {
        compose.mainClock.advanceTimeBy(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(100)
    }
    private fun dump(tag: String) {
        println("---- $tag")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { println(it.config[SemanticsProperties.Text].joinToString(" ")) }
    }
    @Test fun flow() {
        settle()
        compose.onNodeWithText("Continue").performClick(); settle()
        dump("profile")
        compose.onNodeWithText("Your name, as the group will see it").performTextInput("Asha Rao")
        compose.onNodeWithText("Choose a passcode").performTextInput("secret1")
        compose.onNodeWithContentDescription("I agree to the community rules").performClick()
        compose.onNodeWithText("Create profile and join").performScrollTo().performClick(); settle(20)
        dump("after create")
        compose.onNodeWithText("Skip for now").performScrollTo().performClick(); settle(30)
        dump("shell")
        val app = compose.activity.let { it.javaClass.getDeclaredField("app").apply { isAccessible = true }.get(it) as AppState }
        println("me=${app.me} groups=${app.groups} signedIn=${app.signedIn}")
        server.stop()
    }
}
