package com.soldedor.optitor.cosigner.push

/**
 * Parser for wake push data and the `optitor://sign` deep link. It only extracts the
 * session and transaction identifiers.
 */
object WakePush {
    const val KEY_SESSION_ID = "session_id"
    const val KEY_TX_ID = "tx_id"

    /** Returns the wake payload from a data map (e.g. FCM `message.data`), or null if absent. */
    fun parse(data: Map<String, String>): WakePayload? {
        // A missing key and an empty value are treated alike, and both ids must be non-empty.
        val session = data[KEY_SESSION_ID].orEmpty()
        val tx = data[KEY_TX_ID].orEmpty()
        if (session.isEmpty() || tx.isEmpty()) return null
        return WakePayload(sessionId = session, txId = tx)
    }

    /** Returns the wake payload from an `optitor://sign` deep link, or null when absent. */
    fun parseSignUri(scheme: String?, host: String?, session: String?, tx: String?): WakePayload? =
        if (scheme == "optitor" && host == "sign" && !session.isNullOrEmpty() && !tx.isNullOrEmpty()) {
            WakePayload(sessionId = session, txId = tx)
        } else {
            null
        }
}
