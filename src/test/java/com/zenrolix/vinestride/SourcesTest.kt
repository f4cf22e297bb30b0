/*
 * Robolectric checks of where step counts come from: Health Connect records per source app, and
 * the phone's step counter when it is the only source. stepCounter() adds a shadow step counter
 * and grants the activity permission. walk() pushes rising cumulative readings to the registered
 * listeners and settles the clock after each one; it must follow stepCounter(), because the sensor
 * lookup is unwrapped with !!. The tests drive the Sources screen, the onboarding phone setup and
 * Sync now, then compare the server's summary with StepSensor.today, the steps booked locally.
 */
package com.zenrolix.vinestride

import android.Manifest
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.PowerManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

class SourcesTest : AppTest() {
    /**
     * Passes only when no node has exactly this text, because onAllNodesWithText matches whole
     * texts by default.
     */
    private fun none(text: String) = compose.onAllNodesWithText(text).assertCountEquals(0)

    // The phone's step counter, with the activity permission granted; walk() moves it on while the clock runs.
    private val sensors get() = ctx.getSystemService(SensorManager::class.java)!!
    /**
     * The last cumulative reading sent, shared by walk() and the first test; it never falls in
     * these tests, so no reading looks like a reboot.
     */
    private var counter = 5000f
    private fun stepCounter() {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    }
    /**
     * Sends one reading per whole 400 ms, each followed by settle(400): walk(150, 4000) sends 10
     * readings worth 1,500 steps, and walk(0, 6000) sends 15 unchanged readings just to keep
     * events and time flowing.
     */
    private fun walk(stepsPerTick: Int, ms: Long) = repeat((ms / 400).toInt()) {
        counter += stepsPerTick
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)!!
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(counter)).setTimestamp(1).build())
        settle(400)
    }

    @Test
    fun overlappingCounterReadingsBookOnlyTheNewSteps() {
        stepCounter()
        Prefs(ctx).sensorLast = 900
        counter = 1000f
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)!!
        runBlocking {
            // Both record calls share runBlocking's one thread, so they register their listeners
            // and finish only as the loop yields.
            val calls = List(2) { launch { StepSensor.record(ctx) } }
            while (calls.any { it.isActive }) {
                yield()
                // Each listening call reads the counter in turn, 200 steps apart; the later reading lands first.
                shadowOf(sensors).listeners.map { it to counter.also { counter += 200 } }.asReversed().forEach { (listener, value) ->
                    listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(value)).setTimestamp(1).build())
                }
            }
        }
        // From the 900 baseline to the last reading, 1200: not a reboot's whole count on top.
        assertEquals(300L, StepSensor.today(ctx))
    }

    @Test
    fun sourcesListEachAppAndSyncNowPosts() {
        signUp()
        grantHealth()
        insertSteps("com.sec.android.app.shealth", ago(50), ago(40), 3000)
        insertSteps("com.google.android.apps.fitness", ago(30), ago(20), 1200)
        launch()
        openSources()
        see("Connected · steps and distance")
        see("Samsung Health"); see("3,000")
        see("Google Fit"); see("1,200")
        // Added after the screen loaded, so this app's row reads 1,300 only once Sync now reloads
        // it.
        insertSteps("com.google.android.apps.fitness", ago(15), ago(10), 100)
        scrollTap("Sync now")
        see("Synced the last 7 days.")
        see("1,300")
        // Every app's records add up on the server: 3,000 + 1,200 + 100.
        assertEquals(4300L, runBlocking { GroupApi.summary(ctx) }.steps)
    }

    @Test
    fun onboardingPhoneSetupCountsWithTheSensorWhenHealthConnectHasNoSteps() {
        stepCounter()
        grantHealth()
        val walker = Walker()
        launch()
        tap("I already walk")
        compose.onNodeWithText("Your name").performTextInput(walker.name)
        compose.onNodeWithText("Passcode").performTextInput(PASSCODE)
        tap("Sign in")
        walk(150, 4000)
        scrollTap("Sync and continue")
        walk(150, 8000)
        // Phone setup: the counter and the phone check pass, through the sensor.
        see("The sensor counts for Health Connect.")
        none("Allow")
        none("Check again")
        walk(0, 2000)
        scrollTap("Sync now")
        walk(0, 6000)
        see("Synced the last 7 days.")
        // The app signed in as this walker, so the walker's summary shows what the app uploaded.
        val sent = walker.call("GET", "/api/me/summary").getJSONObject("today").getLong("steps")
        // Keeps the equality below from passing when nothing was counted.
        assertTrue(sent > 0)
        assertEquals(StepSensor.today(ctx), sent)
        scrollTap("Continue")
        see("This week")
    }

    @Test
    fun withoutTheHealthConnectGrantTheSensorOnlyPassesTheChecks() {
        signUp()
        stepCounter()
        launch()
        openSources()
        walk(150, 4000)
        scrollTap("Phone setup")
        walk(150, 4000)
        none("Check again")
        // Health Connect is on the phone but not granted: the sensor counts, and its steps are sent.
        see("The sensor counts for Health Connect.")
        // Back from the battery settings with the exemption set, the battery step is done.
        see("Open settings")
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(ctx.packageName, true)
        // Stopping and resuming the activity acts as the return from settings, so the screen
        // checks the exemption again.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        settle()
        none("Open settings")
        scrollTap("Sync now")
        walk(0, 6000)
        see("Synced the last 7 days.")
        assertTrue(StepSensor.today(ctx) > 0)
        assertEquals(StepSensor.today(ctx), runBlocking { GroupApi.summary(ctx) }.steps)
    }
}
