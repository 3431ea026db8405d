package com.soldedor.optitor.cosigner

import androidx.compose.runtime.MutableState
import com.soldedor.optitor.cosigner.ui.HomeMode

/** Re-reads the device's status on demand, as a forced refresh. */
suspend fun homeHostForcedRefresh(
    baseUrl: String, deviceId: String,
    activity: MainActivity, checking: MutableState<Boolean>,
    statusNote: MutableState<String?>, mode: MutableState<HomeMode?>,
) {
    // force = true is the only difference from the Pending-mode refresh.
    MainActivity.refreshHomeStatus(baseUrl, deviceId, activity, checking, statusNote, mode, force = true)
}
