package com.soldedor.optitor.cosigner.attestation

import java.util.Base64
import kotlinx.serialization.encodeToString

/**
 * TEST AID. Returns a structurally valid attestation bundle with placeholder Play
 * Integrity and key-attestation fields; SPKI and nonce are still filled in.
 */
class StubAttestor : Attestor {
    override suspend fun attest(spkiDer: ByteArray, nonce: String): String {
        // Placeholders stand in for the device evidence, but SPKI and nonce are encoded as in
        // AndroidAttestor, so the output format stays identical.
        val bundle = AttestationBundle(
            playIntegrity = "STUB_PLAY_INTEGRITY_TOKEN",
            keyAttestation = listOf("STUB_KEY_ATTESTATION_CERT"),
            spki = Base64.getEncoder().encodeToString(spkiDer),
            nonce = nonce,
        )
        return Base64.getEncoder().encodeToString(attJson.encodeToString(bundle).toByteArray(Charsets.UTF_8))
    }
}
