package com.soldedor.optitor.cosigner

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.soldedor.optitor.cosigner.Hosts.Companion.waitFor
import com.soldedor.optitor.cosigner.pairing.PairingStore
import com.soldedor.optitor.cosigner.securelement.AndroidApproverKeyStore
import com.soldedor.optitor.cosigner.securelement.FileDeviceIdStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import scanner.Camera

/** Jobs 2 and 3: scan a pairing code, enroll the phone, land on Home (Pending). */
@RunWith(AndroidJUnit4::class)
class EnrollTest {
    /**
     * Order 0 makes Hosts start the backend and reset the keystore and pairing token before the
     * compose rule runs.
     */
    @get:Rule(order = 0) val hosts = Hosts()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test
    fun pairAndEnrollReachesPendingHome() {
        val deviceId = hosts.enroll(rule)
        val device = hosts.backend.device(deviceId)!!
        // Right after enrollment the server holds the device as pending, and its stored key must
        // equal the one read from the phone's keystore.
        assertEquals("pending", device.status)
        assertEquals(AndroidApproverKeyStore().approvalPublicKeySPKIBase64(), device.approvalSpkiB64)
        waitFor(rule, "Almost there", substring = true)
    }

    @Test
    fun withoutStrongBiometricEnrollmentStops() {
        // Biometrics are switched off before launch, so the app stops before enrolling and the
        // backend ends up with no device at all.
        hosts.biometrics(false)
        hosts.launch()
        Camera.hold(hosts.backend.pairingQr())
        rule.onNodeWithText("Scan pairing code").performClick()
        waitFor(rule, "Set up a fingerprint or face first")
        assertEquals(emptyList<Any>(), hosts.backend.devices())
    }

    @Test
    fun unusableCodesLeaveThePairScreen() {
        hosts.launch()
        val base = hosts.backend.baseUrl
        // The three codes fail in different ways: text that isn't JSON, version 2, and a blank
        // pairingToken. After each one the pair screen must stay and no token may be stored.
        listOf(
            "not a pairing code",
            """{"v":2,"baseURL":"$base","pairingToken":"pt_x"}""",
            """{"v":1,"baseURL":"$base","pairingToken":"  "}""",
        ).forEach { code ->
            Camera.hold(code)
            rule.onNodeWithText("Scan pairing code").performClick()
            rule.waitForIdle()
            rule.onNodeWithText("Scan pairing code").assertExists()
            assertNull(code, PairingStore.token())
        }
    }

    @Test
    fun refusedEnrollmentShowsItsReasonAndRetries() {
        // With enrollment closed the server's reason is shown and no device id is saved; once it
        // reopens, "Try again" enrolls, and the stored id must be the backend's only device.
        hosts.backend.enrollmentOpen = false
        hosts.launch()
        Camera.hold(hosts.backend.pairingQr())
        rule.onNodeWithText("Scan pairing code").performClick()
        hosts.authenticate(rule)
        waitFor(rule, "Couldn't secure this device")
        rule.onNodeWithText("Enrollment is closed for this organisation").assertExists()
        assertNull(FileDeviceIdStore(hosts.context.filesDir).load())

        hosts.backend.enrollmentOpen = true
        rule.onNodeWithText("Try again").performClick()
        hosts.authenticate(rule)
        waitFor(rule, "This phone is ready")
        assertEquals(hosts.backend.devices().single().id, FileDeviceIdStore(hosts.context.filesDir).load())
    }
}
