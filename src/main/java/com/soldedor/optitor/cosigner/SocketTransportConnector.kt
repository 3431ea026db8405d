/*
 * Lets the session layer open a transport through a CosignerSocket.
 */
package com.soldedor.optitor.cosigner

import com.soldedor.optitor.cosigner.session.TransportConnector
import com.soldedor.optitor.cosigner.transport.CosignerSocket
import com.soldedor.optitor.cosigner.transport.PumpTransport

internal class SocketTransportConnector(private val socket: CosignerSocket) : TransportConnector {
    /**
     * Every call delegates to the socket, and no transport is cached here.
     */
    override suspend fun connect(): PumpTransport = socket.connect()
}
