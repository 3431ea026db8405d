package com.soldedor.optitor.cosigner.enroll

/** Supplies the bearer token for `/devices/enroll` calls, or null to send none. */
fun interface TokenProvider {
    /**
     * Called once per fetchNonce, so each request can carry a fresh token.
     */
    fun bearerToken(): String?
}
