package com.soldedor.optitor.cosigner.enroll

/** A non-2xx reply to the device status request. */
class DeviceStatusException(
    val statusCode: Int,
    message: String,
) : Exception(message) {
    /** The server does not know this device. */
    val isNotFound: Boolean get() = statusCode == 404
}
