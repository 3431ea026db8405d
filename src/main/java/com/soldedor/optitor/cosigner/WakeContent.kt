package com.soldedor.optitor.cosigner

import androidx.compose.runtime.Composable
import com.soldedor.optitor.cosigner.push.WakePayload

/**
 * Callers must pass a non-null deviceId whenever startApproval is true, or the !! throws.
 */
@Composable
internal fun MainActivity.WakeContent(
    startApproval: Boolean,
    deviceId: String?,
    wakePayload: WakePayload,
) {
    // An activated device opens the approval route for the woken transaction;
    // otherwise the wake is handled by the signing screen.
    if (startApproval) ApprovalHost(deviceId!!, wakePayload.txId) else SigningHost(wakePayload)
}
