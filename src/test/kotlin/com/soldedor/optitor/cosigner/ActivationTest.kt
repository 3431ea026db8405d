package com.soldedor.optitor.cosigner

import android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import backend.Relay
import com.soldedor.optitor.cosigner.Hosts.Companion.TIMEOUT
import com.soldedor.optitor.cosigner.Hosts.Companion.waitFor
import com.soldedor.optitor.cosigner.securelement.AndroidShareStore
import com.soldedor.optitor.cosigner.securelement.CryptoAuthorizer
import com.soldedor.optitor.cosigner.session.ActivationViewModel
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import javax.crypto.Cipher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.lanvatia.ShadowSession

/** Job 9: an active device joins as a signing party over the relay, and the ways activation stops. */
@RunWith(AndroidJUnit4::class)
class ActivationTest {
    @get:Rule(order = 0) val hosts = Hosts()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private val relay get() = hosts.backend.relay

    private fun join() {
        rule.onNodeWithText("Join as signing party").performClick()
        rule.waitForIdle()
    }

    @Test
    fun joinReachesSignerModeWithTheRefreshedShareSealed() {
        // The signer node's first frame comes ahead of the slot_restore.
        relay.mpcBeforeSlotRestoreOnce = true
        val id = hosts.signer(rule)
        val run = relay.activations(id).single()
        assertTrue(run.refreshCompleted)
        assertEquals(listOf("slot_restore", "refresh_complete"), relay.acks(id).map { it.type })
        assertTrue(relay.mpcFrames(run.id).map { it.inbound }.containsAll(listOf(true, false)))
        assertEquals(1, hosts.backend.activationRechecks().count { it.deviceId == id })
        // The persisted share is the refreshed one (new epoch), not the restored slot share.
        val store = shareStore()
        val share = String(runBlocking { store.unseal(store.readPersisted()!!) })
        assertTrue(share, share.contains("\"epoch\":${run.newEpoch}"))
        // The kit was built (its fingerprint checked against the pin) and the pin is the relay's key.
        val ui = ViewModelProvider(activity())[ActivationViewModel::class.java].state.value
        assertEquals(relay.recoveryKeyFp, ui.recoveryKeyFp)
        assertEquals("${Relay.KEY_ID}/${run.newEpoch}/${Relay.SIGNER_NODE}.kit.json", ui.kitObjectKey)
    }

    @Test
    fun activationStopsOnBadDescriptorForeignEnvelopeOrBadAuth() {
        val id = hosts.enrollActive(rule)
        fun failsAndGoesBack(expect: String, cancel: String? = null, afterRecheck: () -> Unit = {}) {
            val rechecks = hosts.backend.activationRechecks().size
            join()
            rule.waitUntil(TIMEOUT) { hosts.backend.activationRechecks().size > rechecks }
            afterRecheck()
            passPromptsUntil(rule, "Couldn't activate", cancel)
            waitFor(rule, expect, substring = true)
            assertNull(shareStore().readPersisted())
            activity().onBackPressedDispatcher.onBackPressed()
            waitFor(rule, "Join as signing party")
        }
        relay.nextSessionStartVersion = 2
        failsAndGoesBack("descriptor v=2")
        relay.nextSealAad = Relay.aad(Relay.KEY_ID, "another-party", 1)
        failsAndGoesBack("Couldn't activate")
        assertTrue(relay.acks(id).isEmpty())
        // The owner cancels sealing the restored slot: the refresh session already started is closed.
        val open = ShadowSession.open()
        failsAndGoesBack("Couldn't activate", cancel = "Seal your co-signer share")
        assertEquals(open, ShadowSession.open())
        // The enrolled key changes after the recheck: the phone's auth signature no longer verifies.
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        failsAndGoesBack("Couldn't activate") { hosts.backend.replaceApprovalKey(id, other.public.encoded) }
        assertEquals(listOf(id), relay.authFailures())
    }

    private fun shareStore() = AndroidShareStore(hosts.context.filesDir, PassThrough)
}

/** A crypto authorizer for the test's own reads of the app's share store (the keystore stand-in enforces none). */
object PassThrough : CryptoAuthorizer {
    override suspend fun authorize(cipher: Cipher, reason: String): Cipher = cipher
}

/** The resumed activity. */
fun activity(): MainActivity =
    ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() as MainActivity

/**
 * Passes every biometric prompt the app shows until [text] is on screen; the owner cancels the one
 * whose subtitle is [cancel]. The main looper's clock (paused under Robolectric) keeps pace with
 * real time meanwhile, so the app's delays run out as on a phone.
 */
fun passPromptsUntil(rule: ComposeTestRule, text: String, cancel: String? = null) {
    var last = System.nanoTime()
    rule.waitUntil(TIMEOUT) {
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
        last = now
        ShadowBiometricPrompt.getCurrentPrompt()?.let { prompt ->
            if (prompt.subtitle == cancel) ShadowBiometricPrompt.authenticateCurrentSessionWithError(BIOMETRIC_ERROR_USER_CANCELED, "Cancel")
            else ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            ShadowBiometricPrompt.reset()
        }
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
}

