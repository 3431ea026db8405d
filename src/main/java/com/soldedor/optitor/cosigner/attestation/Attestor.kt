package com.soldedor.optitor.cosigner.attestation

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

/**
 * Produces onboarding attestation material binding an approver public key to
 * a Play Integrity-attested device and a server nonce.
 */
interface Attestor {
    /**
     * @param spkiDer the approver's SubjectPublicKeyInfo, DER.
     * @param nonce challenge issued by the server.
     * @return base64 of the JSON-encoded attestation bundle.
     */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    suspend fun attest(spkiDer: ByteArray, nonce: String): String
}
