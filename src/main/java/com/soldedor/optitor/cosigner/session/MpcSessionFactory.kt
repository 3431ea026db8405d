package com.soldedor.optitor.cosigner.session

/**
 * Opens [MpcSession]s.
 */
fun interface MpcSessionFactory {
    /**
     * Opens a protocol session from the sealed share input and the
     * start-session JSON.
     */
    fun start(sealedShareInput: ByteArray, startSessionJson: ByteArray): MpcSession
}
