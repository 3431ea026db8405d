/*
 * Sets the pressed flag for the length of a press and clears it once tryAwaitRelease returns, on
 * release or cancel.
 */
package com.soldedor.optitor.cosigner.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

internal suspend fun PressGestureScope.holdToApproveButtonPress(
    pressed: MutableState<Boolean>,
) {
    pressed.value = true
    tryAwaitRelease()
    pressed.value = false
}
