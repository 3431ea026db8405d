/*
 * Serializable record of an enrolled device; its status helpers compare the raw status string with
 * DeviceStatus constants.
 */
package com.soldedor.optitor.cosigner.enroll

import kotlinx.serialization.Serializable

/**
 * View of an enrolled device.
 */
@Serializable
public data class DeviceView(
    public val id: String,
    public val platform: String,
    public val status: String, // "pending" | "active" | "revoked"
    public val attestationOk: Boolean,
    public val signerNodeId: String? = null,
    public val enrolledAt: String,
) {
    /**
     * Exact, case-sensitive string match, so a status equal to no constant makes all three helpers
     * return false.
     */
    public fun isPending(): Boolean = status == DeviceStatus.PENDING

    public fun isActive(): Boolean = status == DeviceStatus.ACTIVE

    public fun isRevoked(): Boolean = status == DeviceStatus.REVOKED
}
