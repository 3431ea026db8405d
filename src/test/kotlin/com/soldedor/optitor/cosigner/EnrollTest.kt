package com.soldedor.optitor.cosigner

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.soldedor.optitor.cosigner.Hosts.Companion.waitFor
import com.soldedor.optitor.cosigner.securelement.AndroidApproverKeyStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 2 and 3: scan a pairing code, enroll the phone, land on Home (Pending). */
@RunWith(AndroidJUnit4::class)
class EnrollTest {
    @get:Rule(order = 0) val hosts = Hosts()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test
    fun pairAndEnrollReachesPendingHome() {
        val deviceId = hosts.enroll(rule)
        val device = hosts.backend.device(deviceId)!!
        assertEquals("pending", device.status)
        assertEquals(AndroidApproverKeyStore().approvalPublicKeySPKIBase64(), device.approvalSpkiB64)
        waitFor(rule, "Almost there", substring = true)
    }
}
