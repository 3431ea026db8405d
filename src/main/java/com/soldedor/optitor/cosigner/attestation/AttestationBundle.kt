package com.soldedor.optitor.cosigner.attestation

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Encodes the bundle with its defaults, so `platform` is always present. */
internal val attJson = Json { encodeDefaults = true }

/** Canonical onboarding attestation material shared by stub and production implementations. */
@Serializable
internal data class AttestationBundle(
    val platform: String = "android",
    val playIntegrity: String,
    /** Base64 DER certificates of the key attestation chain. */
    val keyAttestation: List<String>,
    /** Base64 of the approver's SubjectPublicKeyInfo, DER. */
    val spki: String,
    val nonce: String,
)
