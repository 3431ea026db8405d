package com.soldedor.optitor.cosigner.push

/**
 * The session and transaction identifiers of a parsed wake message or `optitor://sign` deep link.
 *
 * @property sessionId session id.
 * @property txId transaction identifier.
 */
data class WakePayload(val sessionId: String, val txId: String)
