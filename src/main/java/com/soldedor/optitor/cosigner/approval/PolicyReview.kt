package com.soldedor.optitor.cosigner.approval

import com.soldedor.optitor.cosigner.enroll.enrollJson
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.Serializable

/**
 * A policy awaiting activation: the JSON [document] and its base64 signing [digest].
 * Shown for review before the cosigner signs.
 */
@Serializable
data class PolicyReview(
    val policyId: String,
    val orgId: String,
    val policyVersion: Long,
    val descriptorVersion: Long,
    val document: String,
    val digest: String,
    val createdBy: String = "",
    val createdAt: String = "",
    val initiatedByMe: Boolean = false,
) {
    /**
     * Parse [document] into the typed [PolicyDocument] and confirm that it is the same
     * policy the review describes. Throws [PolicyReviewException] if it is unparseable or
     * disagrees with the enclosing review's identity.
     */
    fun parsedDocument(): PolicyDocument {
        val doc = try {
            enrollJson.decodeFromString(PolicyDocument.serializer(), document)
        } catch (e: Exception) {
            throw PolicyReviewException(PolicyReviewError.MalformedDocument)
        }
        if (doc.orgId != orgId || doc.policyId != policyId || doc.version != policyVersion) {
            throw PolicyReviewException(PolicyReviewError.DocumentMismatch)
        }
        return doc
    }

    /**
     * Verify the server-supplied [digest] against the digest recomputed from [document]
     * and the review's scope. This is what the cosigner signs.
     * Throws [PolicyReviewException] on any malformed field or recomputation mismatch.
     */
    fun verifiedSigningDigest(): ByteArray {
        // Called only for its checks and the result is discarded, so an unparseable or mismatched
        // document stops signing before any digest work.
        parsedDocument()
        val claimed = try {
            Base64.getDecoder().decode(digest)
        } catch (e: IllegalArgumentException) {
            throw PolicyReviewException(PolicyReviewError.MalformedDigest)
        }
        // SHA-256 output is 32 bytes, so any other length is reported as malformed rather than as
        // a mismatch.
        if (claimed.size != 32) throw PolicyReviewException(PolicyReviewError.MalformedDigest)
        val recomputed = signingDigest(
            document.toByteArray(Charsets.UTF_8),
            orgId, policyId, policyVersion, descriptorVersion,
        )
        // isEqual compares every byte no matter where they first differ.
        if (!MessageDigest.isEqual(recomputed, claimed)) {
            throw PolicyReviewException(PolicyReviewError.DigestMismatch)
        }
        // The locally recomputed bytes are returned, and at this point they equal the claimed
        // ones.
        return recomputed
    }

    companion object {
        private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

        /**
         * The policy signing digest. The `policy_digest` is the base64 of SHA-256(document).
         * The scope object is written in lexicographic key order with compact separators,
         * then hashed with SHA-256.
         */
        fun signingDigest(
            document: ByteArray,
            orgId: String,
            policyId: String,
            policyVersion: Long,
            descriptorVersion: Long,
        ): ByteArray {
            // This hashes the exact document bytes, so a whitespace change alone gives a different
            // policy_digest.
            val policyDigest = Base64.getEncoder().encodeToString(sha256(document))
            val orgIdJ = ApprovalChallenge.jsonString(orgId)
            val policyIdJ = ApprovalChallenge.jsonString(policyId)
            // Keys in lexicographic order: descriptor_version, org_id, policy_digest,
            // policy_id, policy_version.
            val canonical = buildString {
                // Key order and the lack of spaces must match the other side byte for byte.
                // Numbers are bare digits, so descriptorVersion 3 gives "descriptor_version":3.
                append("{")
                append("\"descriptor_version\":").append(descriptorVersion)
                append(",\"org_id\":").append(orgIdJ)
                append(",\"policy_digest\":").append(ApprovalChallenge.jsonString(policyDigest))
                append(",\"policy_id\":").append(policyIdJ)
                append(",\"policy_version\":").append(policyVersion)
                append("}")
            }.toByteArray(Charsets.UTF_8)
            return sha256(canonical)
        }
    }
}
