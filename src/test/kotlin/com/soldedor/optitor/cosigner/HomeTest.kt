/*
 * Tests of Home after enrollment. Each starts from pendingHome, which enrolls through the app and
 * waits for the Pending screen. Status is checked either by tapping "Check status" or by
 * recreating the activity. The device id file records the outcome: a revoked or unknown device has
 * its id wiped and returns to pairing, an unreachable server keeps both the screen and the id, and
 * reset wipes the id as well. The helpers at the end find the resumed activity, scroll to and tap
 * a text, and press back through the activity.
 */
package com.soldedor.optitor.cosigner

import android.app.Activity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.soldedor.optitor.cosigner.Hosts.Companion.waitFor
import com.soldedor.optitor.cosigner.enroll.DeviceId
import com.soldedor.optitor.cosigner.securelement.FileDeviceIdStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 4: Home asks the server for the device's status; security, about and reset. */
@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule(order = 0) val hosts = Hosts()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /** Enrolls through the app and waits for Home (Pending); returns the device id. */
    private fun pendingHome(): String = hosts.enroll(rule).also { waitFor(rule, "Almost there") }

    private fun storedId() = FileDeviceIdStore(hosts.context.filesDir).load()

    @Test
    fun adminActivationTurnsPendingIntoApprover() {
        val id = pendingHome()
        rule.onNodeWithText("Check status").performClick()
        // The first check still reports pending; only after backend.activate does the second check
        // switch Home to the approver screen with both entries.
        waitFor(rule, "Still waiting for an admin — checked just now.")
        hosts.backend.activate(id)
        rule.onNodeWithText("Check status").performClick()
        waitFor(rule, "This phone approves for you")
        rule.onNodeWithText("Withdrawal requests").assertExists()
        rule.onNodeWithText("Policy approvals").assertExists()
    }

    @Test
    fun revokedDeviceIsWipedOnCheck() {
        // Revoking happens on the server only; the phone learns of it on the next check and then
        // wipes its stored id.
        hosts.backend.revoke(pendingHome())
        rule.onNodeWithText("Check status").performClick()
        waitFor(rule, "Scan pairing code")
        assertNull(storedId())
    }

    @Test
    fun unknownDeviceIsWipedAtStart() {
        hosts.backend.forget(pendingHome())
        // Recreating the resumed activity re-runs Home's start-up status check, which for a
        // forgotten device clears the id without any tap.
        val home = resumedActivity()
        rule.runOnUiThread { home.recreate() }
        waitFor(rule, "Scan pairing code")
        assertNull(storedId())
    }

    @Test
    fun unreachableServerKeepsTheMode() {
        val id = pendingHome()
        // Stopping the backend makes the check fail on the network; the Pending screen and the
        // stored id must both survive.
        hosts.backend.shutdown()
        rule.onNodeWithText("Check status").performClick()
        waitFor(rule, "Couldn't reach the server. Try again.")
        rule.onNodeWithText("Almost there").assertExists()
        assertEquals(id, storedId())
    }

    @Test
    fun securityAndAboutStepBackAndResetReturnsToPairing() {
        val id = pendingHome()
        // Device & security shows the short form of the id and the base URL; About opens from it,
        // so two backs return to Home.
        click(rule, "Device & security")
        rule.onNodeWithText(DeviceId.formatShort(id)).assertExists()
        rule.onNodeWithText(hosts.backend.baseUrl).assertExists()
        click(rule, "About")
        rule.onNodeWithText("Version").assertExists()
        pressBack(rule)
        rule.onNodeWithText("Reset this device").assertExists()
        pressBack(rule)
        rule.onNodeWithText("Almost there").assertExists()

        click(rule, "Device & security")
        click(rule, "Reset this device")
        click(rule, "Reset")
        waitFor(rule, "Scan pairing code")
        assertNull(storedId())
    }
}

/** The activity the user sees. */
internal fun resumedActivity(): Activity {
    // The lifecycle registry is read inside runOnMainSync, and the var carries the result out;
    // single() fails unless exactly one activity is resumed.
    var found: Activity? = null
    InstrumentationRegistry.getInstrumentation().runOnMainSync {
        found = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
    }
    return found!!
}

internal fun click(rule: ComposeTestRule, text: String) {
    // performScrollTo throws for a node outside a scrollable container, so its failure is ignored
    // and the click still happens.
    rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    rule.waitForIdle()
}

internal fun pressBack(rule: ComposeTestRule) {
    // Back is sent through the activity's dispatcher on the UI thread, so the app's own back
    // handlers decide where it goes.
    val home = resumedActivity() as MainActivity
    rule.runOnUiThread { home.onBackPressedDispatcher.onBackPressed() }
    rule.waitForIdle()
}
