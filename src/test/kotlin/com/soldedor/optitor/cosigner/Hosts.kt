package com.soldedor.optitor.cosigner

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import com.soldedor.optitor.cosigner.pairing.PairingStore
import com.soldedor.optitor.cosigner.securelement.FileDeviceIdStore
import keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import scanner.Camera

/**
 * What a job's test runs against: the backend stand-in on this machine (on [port]), the in-memory
 * keystore, enrolled biometrics and a fresh app. Order it before the compose rule.
 */
class Hosts(private val port: Int = Backend.DEFAULT_PORT) : ExternalResource() {
    lateinit var backend: Backend
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        AndroidKeyStoreProvider.install()
        AndroidKeyStoreProvider.reset()
        PairingStore.reset(context)
        biometrics(true)
        backend = Backend(port).start()
    }

    override fun after() {
        backend.shutdown()
        // The pairing token lives in memory: the next test class (same sandbox) must not inherit it.
        PairingStore.reset(context)
    }

    fun biometrics(enrolled: Boolean) =
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(enrolled)

    /** The app as the last [launch] started it. */
    lateinit var scenario: ActivityScenario<MainActivity>

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Waits for the app's biometric prompt and passes it, as the owner's finger would. */
    fun authenticate(rule: ComposeTestRule) {
        rule.waitUntil(TIMEOUT) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowBiometricPrompt.getCurrentPrompt() != null
        }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowBiometricPrompt.reset()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A fresh app scans a pairing code the backend issued; the enrollment's prompt is passed. */
    private fun scanAndAuthenticate(rule: ComposeTestRule) {
        launch()
        Camera.hold(backend.pairingQr())
        rule.onNodeWithText("Scan pairing code").performClick()
        authenticate(rule)
    }

    /** Pairs with a code the backend issued and enrolls through the app; returns the device id. */
    fun enroll(rule: ComposeTestRule): String {
        scanAndAuthenticate(rule)
        waitFor(rule, "This phone is ready")
        return FileDeviceIdStore(context.filesDir).load()!!
    }

    /**
     * Pairs and enrolls as [enroll] does, has the admin activate the device and checks status:
     * Home as Approver. For [composeRule] tests, where the enrolled screen's pause can pass within
     * one idle wait, so this waits for the stored device id instead.
     */
    fun approver(rule: ComposeTestRule): String {
        scanAndAuthenticate(rule)
        rule.waitUntil(TIMEOUT) {
            shadowOf(Looper.getMainLooper()).idle()
            FileDeviceIdStore(context.filesDir).load() != null
        }
        val id = FileDeviceIdStore(context.filesDir).load()!!
        backend.activate(id)
        rule.waitUntil(TIMEOUT) { shows(rule, "Policy approvals") || shows(rule, "Check status") }
        // Home's own entry check may have promoted it already.
        runCatching { rule.onNodeWithText("Check status").performClick() }
        waitFor(rule, "Policy approvals")
        return id
    }

    /** Enrolls; once Home has checked (still pending), the admin activates the phone: Join shows only on Pending. */
    fun enrollActive(rule: ComposeTestRule): String {
        val id = enroll(rule)
        waitFor(rule, "Almost there")
        rule.onNodeWithText("Check status").performClick()
        waitFor(rule, "Still waiting for an admin", substring = true)
        backend.activate(id)
        return id
    }

    /** Enrolls, is activated and joins as a signing party through the app; returns the device id. */
    fun signer(rule: ComposeTestRule): String {
        val id = enrollActive(rule)
        rule.onNodeWithText("Join as signing party").performClick()
        passPromptsUntil(rule, "You're a signing party for your vault")
        // The relay keeps the refreshed slot once the phone's refresh_complete ack is in.
        rule.waitUntil(TIMEOUT) { backend.relay.acks(id).any { it.type == "refresh_complete" } }
        return id
    }

    companion object {
        const val TIMEOUT = 15_000L

        /**
         * The compose rule for a job's test. Effects run on the test's main thread, as on a phone;
         * the default (unconfined) dispatcher would go on with an effect on whichever thread its
         * last IO call finished, where the biometric prompt cannot start.
         */
        @OptIn(ExperimentalTestApi::class)
        fun composeRule() = createEmptyComposeRule(StandardTestDispatcher())

        fun shows(rule: ComposeTestRule, text: String, substring: Boolean = false) =
            rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

        fun waitFor(rule: ComposeTestRule, text: String, substring: Boolean = false) =
            rule.waitUntil(TIMEOUT) { shows(rule, text, substring) }
    }
}
