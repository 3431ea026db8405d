/*
 * Builds the production attestation: attest first awaits a Play Integrity token bound to the
 * server nonce, then reads the approver key's attestation certificate chain and packs both with
 * the SPKI and nonce into an AttestationBundle. requestIntegrityToken turns the Play task's
 * callbacks into a suspending call.
 */
package com.soldedor.optitor.cosigner.attestation

import android.content.Context
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.soldedor.optitor.cosigner.securelement.AndroidApproverKeyStore
import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.util.Base64
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.encodeToString

class AndroidAttestor(
    private val context: Context,
    private val approverKeyStore: AndroidApproverKeyStore,
    /** Cloud project number passed to the integrity request when set. */
    private val cloudProjectNumber: Long? = null,
) : Attestor {
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    override suspend fun attest(spkiDer: ByteArray, nonce: String): String {
        // If the token request fails, its exception propagates before the key store is read; each
        // certificate's DER is base64-encoded separately, keeping the chain's order.
        val bundle = AttestationBundle(
            playIntegrity = requestIntegrityToken(nonce),
            keyAttestation = approverKeyStore.keyAttestationCertificateChain()
                .map { Base64.getEncoder().encodeToString(it.encoded) },
            spki = Base64.getEncoder().encodeToString(spkiDer),
            nonce = nonce,
        )
        // Encoding through attJson gives StubAttestor's output format, with platform included.
        return Base64.getEncoder().encodeToString(attJson.encodeToString(bundle).toByteArray(Charsets.UTF_8))
    }

    private suspend fun requestIntegrityToken(nonce: String): String =
        suspendCancellableCoroutine { continuation ->
            val manager = IntegrityManagerFactory.create(context.applicationContext)
            val builder = IntegrityTokenRequest.builder().setNonce(nonce)
            // Without a project number the request is built with only the nonce.
            if (cloudProjectNumber != null) builder.setCloudProjectNumber(cloudProjectNumber)
            // Success resumes with the token string; failure resumes with its exception, which
            // attest then throws.
            manager.requestIntegrityToken(builder.build())
                .addOnSuccessListener { continuation.resume(it.token()) }
                .addOnFailureListener { continuation.resumeWithException(it) }
        }
}
