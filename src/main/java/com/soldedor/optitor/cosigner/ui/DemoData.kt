/*
 * Holds fixed demo values: an API base address, a device id, a version-4 policy review and an
 * approval challenge. The org and policy ids feed both the JSON document and the review.
 * challenge() builds a new object on each call, so its expiry is always ten minutes after that
 * call.
 */
package com.soldedor.optitor.cosigner.ui

import com.soldedor.optitor.cosigner.approval.ApprovalChallenge
import com.soldedor.optitor.cosigner.approval.PolicyReview
import java.time.Instant
import java.time.temporal.ChronoUnit

object DemoData {

    const val BASE_URL = "https://demo.cosigner.example/api/v1"

    // ── Device state ────────────────────────────────────────────────────────────

    const val DEVICE_ID = "9e2f6b1c4a7d3e8f0b5c2a6d9e1f4b7c3a8d5e2f6b9c1a4d7e3f8b0c5a2d6e9f"

    // ── The demo policy ─────────────────────────────────────────────────────────

    private const val ORG = "00000000-0000-0000-0000-00000000d3e0"
    private const val POLICY = "4b8e1c2d-7a3f-4e5b-9c6d-0e1f2a3b4c5d"

    /**
     * The three rules are ordered by priority: transfers of at least 50000 USD need two of the
     * three listed approvers, USDC on chain 8453 to whitelisted addresses is allowed, and
     * everything else is blocked; trimIndent drops the blank first and last lines.
     */
    private val policyDocument = """
        {"org_id":"$ORG","policy_id":"$POLICY","rules":[{"action":"REQUIRE_APPROVAL","amountCurrency":"USD","authGroups":[{"threshold":2,"userIds":["treasury-1","treasury-2","cfo"]}],"authLogic":"AND","minAmount":"50000","name":"Large withdrawals need two approvers","operation":"TRANSFER","priority":1},{"action":"ALLOW","asset":"USDC","chainId":8453,"dstAddressType":"WHITELISTED","name":"USDC on Base to whitelisted addresses","priority":2},{"action":"BLOCK","name":"Everything else","priority":3}],"version":4}
    """.trimIndent()

    /**
     * The digest is a fixed string, so it stays in step with the document only if the document
     * is left unchanged.
     */
    val policyReview = PolicyReview(
        policyId = POLICY,
        orgId = ORG,
        policyVersion = 4,
        descriptorVersion = 1,
        document = policyDocument,
        digest = "v0BAdtUORVDH07W9p16pI5scvB/3425eJxEtcwx/ADA=",
        createdBy = "owner",
        createdAt = "2026-10-08T09:30:00Z",
    )

    // ── A signable approval challenge (USDC on Base) ────────────────────────────

    fun challenge(): ApprovalChallenge {
        // expires 10 minutes from now
        val expiresAt = Instant.now().plus(10, ChronoUnit.MINUTES)
            .truncatedTo(ChronoUnit.SECONDS).toString()
        // Chain 8453, USDC and policy version 4 match the policy's second rule, and 25,000 is
        // below the first rule's 50000 minimum; the expiry is cut to whole seconds before
        // formatting.
        return ApprovalChallenge(
            txId = "7c1e9a52-3d4b-4f6a-8e2c-5b0d9f1a3e7c",
            chainId = 8453,
            asset = "USDC",
            // 25,000.00 USDC at 6 decimals
            amountBaseUnits = "25000000000",
            toAddress = "0x7a3F9c21E4b8D05A6f1C2e9B3d7A0c5E8f4B6d21",
            fromVault = "0x2D9e4B71c0F3a8E65b1C7d2A9f0E3b6C4a8D1f57",
            policyVersion = 4,
            nonce = "e4b2c9d1-6a7f-4c3e-8b5d-2f0a1c9e7b3d",
            expiresAt = expiresAt,
            domain = "optitor/approval/v1",
        )
    }
}
