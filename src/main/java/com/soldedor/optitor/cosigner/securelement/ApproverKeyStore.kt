package com.soldedor.optitor.cosigner.securelement

/**
 * Abstraction over the approver **signing** key and its identity.
 */
interface ApproverKeyStore {
    /**
     * Generate the approver key.
     *
     * @param attestationChallenge Verifier-issued challenge for the platform
     *   key-attestation chain. Empty by default.
     */
    fun generateApproverKey(attestationChallenge: ByteArray = ByteArray(0))

    /** The approval public key SubjectPublicKeyInfo, base64. */
    fun approvalPublicKeySPKIBase64(): String

    /** Party ID as a hex string. */
    fun partyIDHex(): String

    /**
     * ECDSA over `digest` with the approval signing key, authorized through
     * [SignatureAuthorizer]. Default: unsupported.
     */
    suspend fun signChallenge(digest: ByteArray, authorize: SignatureAuthorizer): ByteArray {
        // Implementations that cannot sign inherit this default, so callers must handle
        // NotImplementedCapability.
        throw NotImplementedCapability("signChallenge")
    }

    /**
     * ECDSA over a server [nonce] with the approval signing key, authorized
     * through [SignatureAuthorizer]. Default: unsupported.
     */
    suspend fun signAuthNonce(nonce: ByteArray, authorize: SignatureAuthorizer): ByteArray {
        // Same default as signChallenge. Override both when the signing key supports them.
        throw NotImplementedCapability("signAuthNonce")
    }
}
