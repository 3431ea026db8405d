/*
 * Drives the withdrawal approval screens against the test backend. The queue is opened behind a
 * biometric prompt, an item is approved by holding a button or rejected by tapping, and the
 * backend's recorded decisions and signatures are checked afterwards. The helpers read all
 * on-screen text in tree order to compare positions, open the queue and wait for its count, and
 * hold the approve button while the prompt is answered. The last test seals a share first, then
 * opens one approval straight from an ACTION_APPROVAL intent, as a notification tap would.
 */
package com.soldedor.optitor.cosigner

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import backend.BackendCrypto
import com.soldedor.optitor.cosigner.Hosts.Companion.TIMEOUT
import com.soldedor.optitor.cosigner.Hosts.Companion.waitFor
import com.soldedor.optitor.cosigner.push.ApprovalNotifications
import com.soldedor.optitor.cosigner.securelement.AndroidShareStore
import com.soldedor.optitor.cosigner.securelement.BiometricCryptoAuthorizer
import java.io.File
import java.security.KeyPairGenerator
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Jobs 6 and 7: the withdrawal queue, approving or rejecting one, and opening one from a notification. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp") // a tall phone: the approval's buttons show without scrolling
class WithdrawalApprovalsTest {
    @get:Rule(order = 0) val hosts = Hosts()
    @get:Rule(order = 1) val rule = Hosts.composeRule()

    /**
     * Texts come from the unmerged semantics tree in tree order, so indexOf comparisons stand for
     * on-screen order.
     */
    private fun texts() = screenTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())

    private fun openQueue(waiting: Int) {
        rule.onNodeWithText("Withdrawal requests").performClick()
        hosts.authenticate(rule)
        // Waits for the count banner, for example 2 WAITING when two withdrawals are open.
        waitFor(rule, "$waiting WAITING")
    }

    /** Presses the hold button until it fires (the biometric prompt comes up), then lets go. */
    private fun holdToApprove() {
        // down without up leaves the press held; substring is used because the label carries more
        // than these words.
        rule.onNodeWithText("Hold to approve", substring = true).performTouchInput { down(center) }
        hosts.authenticate(rule)
        // Releasing through the root ends the held press after the prompt has been answered.
        rule.onRoot().performTouchInput { up() }
    }

    @Test
    fun approverApprovesOneFromTheQueue() {
        val id = hosts.approver(rule)
        val b = hosts.backend
        // Added first, so it is the older one: the backend gives each withdrawal it dates a
        // creation time strictly later than the last.
        val older = b.addWithdrawal(amount = "1.5")
        b.addWithdrawal(amount = "2.25", toAddress = "0x00000000000000000000000000000000000000b2")
        openQueue(2)
        // The newer 2.25 ETH is listed above the older 1.5 ETH.
        assertTrue(texts().indexOf("2.25 ETH") < texts().indexOf("1.5 ETH"))

        rule.onNodeWithText("1.5 ETH").performClick()
        waitFor(rule, "Hold to approve", substring = true)
        // The detail shows base units: 1.5 with the default 18 decimals is 15 followed by 17
        // zeros.
        assertTrue(older.amountBaseUnits in texts() && older.toAddress in texts())
        holdToApprove()
        waitFor(rule, "Approved")

        val d = b.decisions().single()
        assertEquals(older.id to "approved", d.txId to d.decision)
        // The stored signature verifies under the device's approval key, over the digest the
        // backend computed.
        assertTrue(BackendCrypto.verifyDigest(b.device(id)!!.approvalPublicKey, BackendCrypto.unb64(d.digestB64)!!, BackendCrypto.unb64(d.signatureB64)!!))
        rule.onNodeWithText("Back to requests").performClick()
        // Only the 2.25 withdrawal is still approvable, so the count drops to one.
        waitFor(rule, "1 WAITING")
        val t = texts()
        // The approvable item still comes first, and the decided one is marked as decided by this
        // device.
        assertTrue(t.indexOf("2.25 ETH") < t.indexOf("1.5 ETH") && "Decided by you" in t)
    }

    @Test
    fun refusedSignatureShowsWhatWentWrong() {
        val id = hosts.approver(rule)
        val b = hosts.backend
        b.addWithdrawal()
        openQueue(1)
        rule.onNodeWithText("1.5 ETH").performClick()
        waitFor(rule, "Hold to approve", substring = true)
        // Swapping the device's key after the approval screen loaded makes the phone's next
        // signature fail at the backend.
        b.replaceApprovalKey(id, KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public.encoded)
        holdToApprove()
        waitFor(rule, "Something went wrong")
        // The screen shows the backend's own refusal text.
        waitFor(rule, "signature does not verify over the challenge", substring = true)
        rule.onNodeWithText("Try again").performClick()
        waitFor(rule, "Hold to approve", substring = true)
        // No decision was recorded for the refused attempt.
        assertTrue(b.decisions().isEmpty())
    }

    @Test
    fun notificationOpensTheApprovalDirectlyAndRejects() {
        hosts.approver(rule)
        val b = hosts.backend
        val tx = b.addWithdrawal()
        // The device holds a share, persisted as the app persists it (sealed behind the biometric).
        hosts.scenario.onActivity { act ->
            act.lifecycleScope.launch { AndroidShareStore(act.filesDir, BiometricCryptoAuthorizer(act)).seal(ByteArray(64) { 1 }) }
        }
        // Sealing behind the biometric waits on the prompt, which this answers.
        hosts.authenticate(rule)
        // The seal runs on the activity's coroutine scope, so the test waits for the share file
        // before closing the activity.
        rule.waitUntil(TIMEOUT) { File(hosts.context.filesDir, AndroidShareStore.DEFAULT_FILE).exists() }
        // Closing this activity makes the intent below open a new one.
        hosts.scenario.close()

        // The same extras a notification tap carries: the transaction kind and the withdrawal's
        // id.
        val intent = Intent(hosts.context, MainActivity::class.java).setAction(ApprovalNotifications.ACTION_APPROVAL)
            .putExtra(ApprovalNotifications.EXTRA_KIND, ApprovalNotifications.KIND_TRANSACTION)
            .putExtra(ApprovalNotifications.EXTRA_REF_ID, tx.id)
        ActivityScenario.launch<MainActivity>(intent)
        hosts.authenticate(rule)
        // The withdrawal's id on screen shows the approval opened directly, without passing
        // through the queue.
        waitFor(rule, tx.id)
        rule.onNodeWithText("Reject").performClick()
        hosts.authenticate(rule)
        waitFor(rule, "Rejected")
        // Exactly one decision was recorded: a rejection of this withdrawal.
        assertEquals(listOf(tx.id to "rejected"), b.decisions().map { it.txId to it.decision })
        rule.onNodeWithText("Back to requests").performClick()
        waitFor(rule, "Withdrawal requests")
    }
}
