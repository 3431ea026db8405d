/*
 * Runs a self-contained demo of the co-signer app on sample data, with no backend. A top bar and
 * the back handler switch among the home, policy and withdrawal screens through one step variable.
 * Approve and reject taps only set a trigger variable. A LaunchedEffect keyed on that trigger
 * moves the screen state to a working phase, waits 900 ms, then settles it. Acknowledge and done
 * clear the trigger and rebuild the first state, so the flow can be replayed.
 */
package com.soldedor.optitor.cosigner.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soldedor.optitor.cosigner.approval.ApprovalPhase
import com.soldedor.optitor.cosigner.approval.ApprovalUiState
import com.soldedor.optitor.cosigner.approval.PolicyPhase
import com.soldedor.optitor.cosigner.approval.PolicyUiState
import com.soldedor.optitor.cosigner.design.LocalOptitorColors
import com.soldedor.optitor.cosigner.design.OptitorType
import com.soldedor.optitor.cosigner.design.onBrass
import kotlinx.coroutines.delay

@Composable
fun DemoTour(onExit: () -> Unit) {
  // Only the step uses rememberSaveable. After activity recreation the chosen tab is kept, but the
  // policy and withdrawal states below start again from their first values.
  var step by rememberSaveable { mutableStateOf(DemoStep.Home) }
  var policy by remember {
    mutableStateOf(PolicyUiState(PolicyPhase.Loaded, listOf(DemoData.policyReview)))
  }
  var approval by remember {
    mutableStateOf(ApprovalUiState(ApprovalPhase.Ready, DemoData.challenge()))
  }
  // Holds the id of the policy being approved, and null means idle. Setting the same id again does
  // not rerun the effect, because its key is unchanged.
  var policyApproving by remember { mutableStateOf<String?>(null) }
  // Holds the phase the withdrawal will settle in after the delay, and null means no decision is
  // pending.
  var withdrawalDecision by remember { mutableStateOf<ApprovalPhase?>(null) }

  // Simulated approve/reject: mark working, then settle after a short delay without calling a
  // backend.
  LaunchedEffect(policyApproving) {
    // A null key, at start or after acknowledge, does nothing. A new non-null id restarts the
    // effect and cancels any earlier run that is still waiting.
    val id = policyApproving ?: return@LaunchedEffect
    policy = policy.copy(phase = PolicyPhase.Working(id))
    // If the key changes during this delay, the coroutine is cancelled, so the final assignment
    // below never runs.
    delay(900)
    policy = policy.copy(phase = PolicyPhase.Approved(id))
  }
  LaunchedEffect(withdrawalDecision) {
    val decision = withdrawalDecision ?: return@LaunchedEffect
    // For example, tapping reject sets Rejected, and the phase goes from Ready to Submitting, then
    // to Rejected 900 ms later.
    approval = approval.copy(phase = ApprovalPhase.Submitting)
    delay(900)
    approval = approval.copy(phase = decision)
  }

  // From a sub-screen back returns to home; from home it exits the demo.
  BackHandler {
    if (step == DemoStep.Home) onExit() else step = DemoStep.Home
  }

  Column(Modifier.fillMaxSize()) {
    DemoBar(step = step, onSelect = { step = it }, onExit = onExit)
    // DemoBar already pads for the status bar, so this box marks those insets as consumed and the
    // screens inside do not pad for them a second time.
    Box(Modifier.weight(1f).fillMaxWidth().consumeWindowInsets(WindowInsets.statusBars)) {
      when (step) {
        DemoStep.Home ->
          CoSignerHomeScreen(
            mode = HomeMode.Approver,
            deviceId = DemoData.DEVICE_ID,
            baseUrl = "https://demo.vault-service.example/api/v1",
            onReset = onExit,
            onOpenPolicies = { step = DemoStep.Policy },
          )
        // Refresh is a no-op here because the policy list is fixed sample data.
        DemoStep.Policy ->
          PolicyApprovalsScreen(
            state = policy,
            onBack = { step = DemoStep.Home },
            onRefresh = {},
            onApprove = { policyApproving = it.policyId },
            onAcknowledge = {
              policyApproving = null
              policy = PolicyUiState(PolicyPhase.Loaded, listOf(DemoData.policyReview))
            },
          )
        // Done clears the decision before it restores a fresh Ready challenge, so the next approve
        // or reject is a key change and starts the effect again. Retry is a no-op.
        DemoStep.Withdrawal ->
          ApprovalScreen(
            state = approval,
            onApprove = { withdrawalDecision = ApprovalPhase.Approved },
            onReject = { withdrawalDecision = ApprovalPhase.Rejected },
            onRetry = {},
            onDone = {
              withdrawalDecision = null
              approval = ApprovalUiState(ApprovalPhase.Ready, DemoData.challenge())
            },
          )
      }
    }
  }
}

@Composable
private fun DemoBar(step: DemoStep, onSelect: (DemoStep) -> Unit, onExit: () -> Unit) {
  // Theme colours from the composition local; every colour in the bar comes from here.
  val c = LocalOptitorColors.current
  Column(
    Modifier.fillMaxWidth()
      .background(c.surface)
      .windowInsetsPadding(WindowInsets.statusBars)
      .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 10.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // A small brass dot that marks the bar as demo mode.
      Box(
        Modifier.size(8.dp).clip(CircleShape).background(c.brass)
      )
      Spacer(Modifier.size(8.dp))
      Text(
        "Demo · sample data, nothing is signed",
        modifier = Modifier.weight(1f),
        color = c.ink2,
        style = OptitorType.checkSub.copy(fontSize = 13.sp),
      )
      // Clipping before clickable keeps the ripple inside the rounded shape, and the 44 dp minimum
      // height gives a larger touch target.
      Text(
        "Exit",
        modifier =
          Modifier.clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onExit)
            .heightIn(min = 44.dp)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        color = c.brass,
        fontWeight = FontWeight.W600,
        style = OptitorType.checkMain.copy(fontSize = 14.sp),
      )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      // Draws one pill per DemoStep entry, in declaration order, and fills the one equal to step
      // in brass. The 999 dp radius makes fully rounded ends. Tapping a pill only changes step and
      // leaves the simulated states as they are.
      DemoStep.entries.forEach { entry ->
        val on = entry == step
        Text(
          entry.label,
          modifier =
            Modifier.clip(RoundedCornerShape(999.dp))
              .background(if (on) c.brass else c.surface2)
              .border(1.dp, if (on) c.brass else c.hairline, RoundedCornerShape(999.dp))
              .clickable(role = Role.Tab, onClick = { onSelect(entry) })
              .heightIn(min = 36.dp)
              .padding(horizontal = 14.dp, vertical = 8.dp),
          color = if (on) c.onBrass else c.ink2,
          fontWeight = if (on) FontWeight.W700 else FontWeight.W500,
          style = OptitorType.checkMain.copy(fontSize = 13.sp),
        )
      }
    }
  }
}
