package com.zenrolix.vinestride

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import walkboard.WalkServer

/**
 * The app's start under Robolectric, the host here (README: Start): the stub walks server comes up,
 * MainActivity is launched, and once the first screen settles its texts are printed and its picture
 * is saved as target/start.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val server = WalkServer.start()

    @get:Rule(order = 0)
    val host = object : org.junit.rules.ExternalResource() {
        override fun before() = AppTest.startUp(androidx.test.core.app.ApplicationProvider.getApplicationContext())
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Robolectric's clock moves only when told: let delays run out and network replies land.
        repeat(30) {
            compose.mainClock.advanceTimeBy(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(100)
        }
        compose.waitForIdle()
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start.png")
        server.stop()
    }
}
