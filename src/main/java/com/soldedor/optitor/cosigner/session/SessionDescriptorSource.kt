package com.soldedor.optitor.cosigner.session

import com.soldedor.optitor.cosigner.push.WakePayload

/**
 * Provides the session descriptor for a wake payload.
 */
fun interface SessionDescriptorSource {
    /**
     * Suspends, so an implementation may wait for the descriptor to arrive.
     */
    suspend fun fetch(payload: WakePayload): SessionDescriptor
}
