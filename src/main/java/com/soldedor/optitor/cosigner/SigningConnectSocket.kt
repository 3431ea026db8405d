package com.soldedor.optitor.cosigner

import com.soldedor.optitor.cosigner.transport.CosignerSocket
import com.soldedor.optitor.cosigner.transport.PumpTransport

/** Transport supplier for the descriptor source: opens the socket directly. */
internal suspend fun connectSocket(socket: CosignerSocket): PumpTransport = socket.connect()
