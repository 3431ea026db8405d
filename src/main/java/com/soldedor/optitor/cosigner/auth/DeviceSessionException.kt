package com.soldedor.optitor.cosigner.auth

/** A non-2xx reply from the session endpoints. [code] is the server's error code. */
class DeviceSessionException(
    val statusCode: Int,
    val code: String,
    override val message: String,
) : Exception("HTTP $statusCode [$code]: $message")
