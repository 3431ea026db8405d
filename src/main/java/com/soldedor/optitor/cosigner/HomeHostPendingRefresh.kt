package com.soldedor.optitor.cosigner

import androidx.compose.runtime.MutableState
import com.soldedor.optitor.cosigner.ui.HomeMode

/** While Home is in the Pending mode, re-reads the device's status once without forcing. */
suspend fun homeHostPendingRefresh(
    mode: MutableState<HomeMode?>, baseUrl: String, deviceId: String,
    activity: MainActivity,
    checking: MutableState<Boolean>, statusNote: MutableState<String?>,
) {
    // Any other mode, or null, returns without re-reading, so outside Pending this call does
    // nothing.
    if (mode.value != HomeMode.Pending) return
    MainActivity.refreshHomeStatus(baseUrl, deviceId, activity, checking, statusNote, mode, force = false)
}
