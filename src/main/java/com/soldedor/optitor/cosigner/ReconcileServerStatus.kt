package com.soldedor.optitor.cosigner

import com.soldedor.optitor.cosigner.enroll.DeviceStatus
import com.soldedor.optitor.cosigner.enroll.DeviceStatusClient
import com.soldedor.optitor.cosigner.enroll.DeviceStatusException

/**
 * Asks the server what it believes this device's status is. Only a "revoked"
 * status or a not-found answer resets the device and recreates the activity;
 * any other failure leaves the local state untouched.
 */
internal suspend fun MainActivity.reconcileServerStatus(
    baseUrl: String,
    deviceId: String,
) {
    val serverRevoked =
        try {
            // Exact, case-sensitive match; any other status string keeps the device as is.
            DeviceStatusClient(baseUrl).fetchStatus(deviceId) == DeviceStatus.REVOKED
        } catch (e: DeviceStatusException) {
            // The server no longer knows this device: reset as well.
            e.isNotFound
        } catch (_: Exception) {
            // Network or parsing failure: keep the current state.
            false
        }
    if (!serverRevoked) return
    // Reset first so the recreated activity starts from the cleared device state.
    resetDevice()
    recreate()
}
