package com.soldedor.optitor.cosigner.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.soldedor.optitor.cosigner.approval.PolicyPhase
import com.soldedor.optitor.cosigner.design.OptitorColors
import com.soldedor.optitor.cosigner.design.OptitorType

/** Shows why the policy couldn't run, using the message of the failed phase. */
@Composable
internal fun ColumnScope.FailedPhaseMessage(
    phase: PolicyPhase.Failed,
    colors: OptitorColors,
) {
    Text(
        text = phase.message,
        style = OptitorType.checkSub,
        color = colors.reject,
    )
}
