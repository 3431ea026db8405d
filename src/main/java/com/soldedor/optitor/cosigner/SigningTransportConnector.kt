package com.soldedor.optitor.cosigner

import com.soldedor.optitor.cosigner.session.RelaySignDescriptorSource
import com.soldedor.optitor.cosigner.session.TransportConnector
import com.soldedor.optitor.cosigner.transport.CosignerSocket
import com.soldedor.optitor.cosigner.transport.PumpTransport

/**
 * [TransportConnector] for the signing VM. Uses the transport held by the
 * [RelaySignDescriptorSource] when it has one; otherwise connects the
 * [CosignerSocket] directly.
 */
internal class SigningTransportConnector(
    private val source: RelaySignDescriptorSource,
    private val socket: CosignerSocket,
) : TransportConnector {
    /**
     * The source's transport is tried first, so one it already holds is used instead of opening a
     * second socket. The socket connects only when takeTransport returns null.
     */
    override suspend fun connect(): PumpTransport {
        source.takeTransport()?.let { return it }   // transport from the descriptor source
        return socket.connect()                     // direct socket fallback
    }
}
