package com.soldedor.optitor.cosigner

import androidx.compose.runtime.MutableState
import com.soldedor.optitor.cosigner.ui.HomeMode

/** Re-reads the device's status on demand, as a forced refresh. */
suspend fun homeHostForcedRefresh(
    baseUrl: String, token: String, mainActivity: MainActivity,
    activity: MainActivity, checking: MutableState<Boolean>,
    statusNote: MutableState<String?>, mode: MutableState<HomeMode?>,
) {
    // mainActivity and activity pass through unchanged. force = true is the only difference from
    // the Pending-mode refresh.
    MainActivity.refreshHomeStatus(baseUrl, token, mainActivity, activity, checking, statusNote, mode, force = true)
}
