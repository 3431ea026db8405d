/*
 * Hides how a PumpTransport is obtained; connect suspends until it returns one.
 */
package com.soldedor.optitor.cosigner.session

import com.soldedor.optitor.cosigner.transport.PumpTransport

interface TransportConnector {
    suspend fun connect(): PumpTransport
}
