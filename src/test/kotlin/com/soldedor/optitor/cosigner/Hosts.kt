package com.soldedor.optitor.cosigner

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import com.soldedor.optitor.cosigner.pairing.PairingStore
import com.soldedor.optitor.cosigner.securelement.FileDeviceIdStore
import keystore.AndroidKeyStoreProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import scanner.Camera

/**
 * What a job's test runs against: the backend stand-in on this machine, the in-memory keystore,
 * enrolled biometrics and a fresh app. Order it before the compose rule.
 */
class Hosts : ExternalResource() {
    lateinit var backend: Backend
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        AndroidKeyStoreProvider.install()
        AndroidKeyStoreProvider.reset()
        PairingStore.reset(context)
        biometrics(true)
        backend = Backend().start()
    }

    override fun after() {
        backend.shutdown()
        // The pairing token lives in memory: the next test class (same sandbox) must not inherit it.
        PairingStore.reset(context)
    }

    fun biometrics(enrolled: Boolean) =
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(enrolled)

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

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

    /** Pairs with a code the backend issued and enrolls through the app; returns the device id. */
    fun enroll(rule: ComposeTestRule): String {
        launch()
        Camera.hold(backend.pairingQr())
        rule.onNodeWithText("Scan pairing code").performClick()
        authenticate(rule)
        waitFor(rule, "This phone is ready")
        return FileDeviceIdStore(context.filesDir).load()!!
    }

    companion object {
        const val TIMEOUT = 15_000L

        fun waitFor(rule: ComposeTestRule, text: String, substring: Boolean = false) =
            rule.waitUntil(TIMEOUT) {
                rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
            }
    }
}
