package com.soldedor.optitor.cosigner

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import backend.Backend
import backend.SigningSession
import com.soldedor.optitor.cosigner.Hosts.Companion.waitFor
import com.soldedor.optitor.cosigner.push.CosignerMessagingService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 10: a wake on a signing-party device signs a withdrawal over the relay of the backend it paired with. */
@RunWith(AndroidJUnit4::class)
class SigningTest {
    // Not the bundled dev backend's port: signing must reach the paired backend.
    @get:Rule(order = 0) val hosts = Hosts(port = Backend.DEFAULT_PORT + 1)
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private val relay get() = hosts.backend.relay

    /** A device that joined as a signing party through the app, a withdrawal put to signing. */
    private fun signerWithOpenSession(): SigningSession {
        val id = hosts.signer(rule)
        activity().finish()
        shadowOf(Looper.getMainLooper()).idle()
        return hosts.backend.openSigningSession(hosts.backend.addWithdrawal().id, id)
    }

    private fun wake(session: SigningSession) = wake(session.id, session.txId)

    private fun wake(sessionId: String, txId: String) = ActivityScenario.launch<MainActivity>(
        Intent(hosts.context, MainActivity::class.java)
            .setAction(CosignerMessagingService.ACTION_WAKE)
            .putExtra(CosignerMessagingService.EXTRA_SESSION_ID, sessionId)
            .putExtra(CosignerMessagingService.EXTRA_TX_ID, txId),
    )

    @Test
    fun aWakeWithoutAShareShowsHomeAndWithoutADeviceThePairing() {
        wake("s1", "tx1").use { waitFor(rule, "Scan pairing code") }
        hosts.enroll(rule)
        waitFor(rule, "Almost there")
        activity().finish()
        shadowOf(Looper.getMainLooper()).idle()
        wake("s1", "tx1")
        waitFor(rule, "Almost there")
    }

    @Test
    fun wakeSignsTheWithdrawal() {
        val session = signerWithOpenSession()
        val closes = relay.closes().size
        wake(session)
        passPromptsUntil(rule, "Signed")
        assertEquals("completed", hosts.backend.signingSession(session.id)!!.status)
        assertEquals(session.txId, relay.signings(session.txId).single().txId)
        // The finished ceremony's connection is closed by the phone.
        rule.waitUntil(Hosts.TIMEOUT) { relay.closes().size > closes }
    }

    @Test
    fun skipsANonV1StartAndResumesAfterADroppedSocket() {
        val session = signerWithOpenSession()
        val auths = relay.auths().size
        relay.nextSessionStartVersion = 2
        relay.dropMidSessionOnce = true
        wake(session)
        passPromptsUntil(rule, "Signed")
        assertEquals("completed", hosts.backend.signingSession(session.id)!!.status)
        assertEquals(2, relay.seen().count { !it.inbound && it.type == "session_start" && it.sessionId == session.id })
        // The wake's connection and the one it resumed on.
        assertEquals(auths + 2, relay.auths().size)
    }
}
