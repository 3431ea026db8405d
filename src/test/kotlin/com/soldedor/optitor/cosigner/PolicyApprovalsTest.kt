/*
 * Tests policy approvals for a device that hosts.approver has brought to Approver. Opening "Policy
 * approvals" asks for a biometric and mints a device session; its access token is read back from
 * AccessTokenStore and checked against the backend. The tests cover a co-signature verified with
 * the enrolled key, reviews left out or refused before any prompt, a refused mint that recovers
 * after "Try again", and an expired session minted again on Refresh.
 */
package com.soldedor.optitor.cosigner

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import backend.BackendCrypto
import com.soldedor.optitor.cosigner.Hosts.Companion.waitFor
import com.soldedor.optitor.cosigner.auth.AccessTokenStore
import java.security.KeyPairGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowBiometricPrompt

/** Job 5: an Approver mints a device session and co-signs a policy review. */
@RunWith(AndroidJUnit4::class)
class PolicyApprovalsTest {
    @get:Rule(order = 0) val hosts = Hosts()
    /**
     * Uses the StandardTestDispatcher rule, so effects resume on the main thread, where the
     * biometric prompt can start.
     */
    @get:Rule(order = 1) val rule = Hosts.composeRule()

    /**
     * Opens a review by its version label and waits until the review screen's instruction text
     * shows.
     */
    private fun open(version: Int) {
        rule.onNodeWithText("Policy version $version").performClick()
        waitFor(rule, "Read every rule", substring = true)
    }

    /**
     * Lists texts in screen order from the unmerged tree, so indexOf comparisons tell which text
     * is shown first.
     */
    private fun texts() = screenTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())

    @Test
    fun approverCoSignsOnePolicyOfTwo() {
        val id = hosts.approver(rule)
        val b = hosts.backend
        b.addPolicyReview(id, policyVersion = 1)
        val review = b.addPolicyReview(id, policyVersion = 2)
        rule.onNodeWithText("Policy approvals").performClick()
        waitFor(rule, "Confirm it's you")
        hosts.authenticate(rule)
        // Both reviews are waiting, and the token minted behind the prompt must be valid on the
        // server.
        waitFor(rule, "2 WAITING")
        assertTrue(b.isSessionValid(AccessTokenStore(hosts.context).accessToken()!!))

        open(2)
        // Rules show in priority order (the backend's sample lists them in reverse).
        val t = texts()
        assertTrue(t.indexOf("Allow-listed destinations") < t.indexOf("Large withdrawals need two approvers"))
        rule.onNodeWithText("Approve with biometric").performClick()
        hosts.authenticate(rule)
        waitFor(rule, "Approved")

        val approval = b.policyApprovals().single()
        assertEquals(review.policyId, approval.policyId)
        val key = b.device(id)!!.approvalPublicKey
        // The backend's signature must verify over the served digest with the device's enrolled
        // public key.
        assertTrue(BackendCrypto.verifyDigest(key, BackendCrypto.unb64(review.digest)!!, BackendCrypto.unb64(approval.signatureB64)!!))
        rule.onNodeWithText("Done").performClick()
        // After Done the list reloads with only version 1, the one not yet approved.
        waitFor(rule, "1 WAITING")
        assertTrue("Policy version 1" in texts() && "Policy version 2" !in texts())
    }

    @Test
    fun reviewsThatDoNotVerifyAreNotSigned() {
        val id = hosts.approver(rule)
        val b = hosts.backend
        // The first review's document is cut off mid-JSON; the second is served with a fixed
        // 32-byte digest of its own.
        b.addPolicyReview(id, document = """{"org_id":"org_acme","policy_id":""")
        b.addPolicyReview(id, policyVersion = 3, servedDigest = BackendCrypto.b64(ByteArray(32) { 7 }))
        rule.onNodeWithText("Policy approvals").performClick()
        hosts.authenticate(rule)
        // The malformed document is left out of the list.
        waitFor(rule, "1 WAITING")
        open(3)
        rule.onNodeWithText("Approve with biometric").performClick()
        waitFor(rule, "Nothing was signed", substring = true)
        // No prompt is up: the app refuses before asking for a biometric, and nothing reaches the
        // backend.
        assertEquals(null, ShadowBiometricPrompt.getCurrentPrompt())
        assertTrue(b.policyApprovals().isEmpty())
    }

    @Test
    fun refusedMintShowsTheErrorAndTriesAgain() {
        val id = hosts.approver(rule)
        val b = hosts.backend
        val enrolled = b.device(id)!!.approvalSpki
        // Swapping the enrolled key for another pair's key makes the mint's signature check fail,
        // so no token is stored; restoring the key lets "Try again" succeed.
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        b.replaceApprovalKey(id, other.public.encoded)
        rule.onNodeWithText("Policy approvals").performClick()
        hosts.authenticate(rule)
        waitFor(rule, "Couldn't authorize this phone")
        waitFor(rule, "signature does not verify", substring = true)
        assertTrue(AccessTokenStore(hosts.context).accessToken() == null)

        b.replaceApprovalKey(id, enrolled)
        rule.onNodeWithText("Try again").performClick()
        hosts.authenticate(rule)
        waitFor(rule, "Nothing to approve")
    }

    @Test
    fun unauthorizedLoadReMintsAndLoads() {
        val id = hosts.approver(rule)
        val b = hosts.backend
        rule.onNodeWithText("Policy approvals").performClick()
        hosts.authenticate(rule)
        waitFor(rule, "Nothing to approve")
        val old = AccessTokenStore(hosts.context).accessToken()!!
        // Expiring the server's sessions invalidates the stored token, so Refresh must prompt
        // again and mint a new, valid one before the added review loads.
        b.expireSessions(id)
        b.addPolicyReview(id)
        rule.onNodeWithText("Refresh").performClick()
        hosts.authenticate(rule)
        waitFor(rule, "1 WAITING")
        val fresh = AccessTokenStore(hosts.context).accessToken()!!
        assertTrue(fresh != old && b.isSessionValid(fresh))
    }
}
