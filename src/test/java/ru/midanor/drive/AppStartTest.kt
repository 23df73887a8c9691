/*
 * End-to-end start-up test: it takes the launcher intent from the manifest, lets the splash screen
 * hand over to the main menu on the main looper's clock, and then presses each menu button. Every
 * started intent is built into a real activity to prove that the screen opens and stays open.
 */
package ru.midanor.drive

import android.app.Activity
import android.os.Looper
import android.widget.Button
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before
    fun setUp() {
        // The result is unused; the reset only makes sure that screens which open the database get
        // one bound to this test's application.
        freshDatabase()
    }

    @Test
    fun launcherOpensSplashThenMainMenuWhoseButtonsOpenEveryScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()

        // The splash delay is checked from both sides: nothing has started after 1900 ms, and
        // MainActivity has started by 2000 ms, with the splash screen finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val toMain = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        assertTrue(splash.isFinishing)

        // The main menu is built from the exact intent the splash screen fired.
        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get()
        val screens = mapOf(
            R.id.btnCalculator to CalculatorActivity::class.java,
            R.id.btnNewRide to AddRideActivity::class.java,
            R.id.btnNewRepair to AddRepairActivity::class.java,
            R.id.btnHistory to HistoryActivity::class.java,
            R.id.btnHelp to HelpActivity::class.java,
            R.id.btnAbout to AboutActivity::class.java
        )
        for ((id, screen) in screens) {
            val button = main.findViewById<Button>(id)
            // Prints each button's label and target to the test output, which helps when an
            // assertion in the loop fails.
            println("Main menu: ${button.text} -> ${screen.simpleName}")
            button.performClick()
            // nextStartedActivity removes the intent it returns, so each pass sees only the intent
            // its own button started.
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            val opened: Activity = Robolectric.buildActivity(screen, intent).setup().get()
            // Each screen must get through setup without finishing itself at once.
            assertFalse(opened.isFinishing)
        }
    }
}
