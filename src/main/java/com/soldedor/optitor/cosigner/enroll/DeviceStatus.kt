/*
 * Holds the lowercase string values a device status can take.
 */
package com.soldedor.optitor.cosigner.enroll

/** Device status values. */
object DeviceStatus {
    const val ACTIVE = "active"
    const val PENDING = "pending"
    const val REVOKED = "revoked"
}
