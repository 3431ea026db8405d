/*
 * Renders the withdrawal queue from a WithdrawalQueueUiState: the phase chooses a loading block, a
 * failure block with the phase's message, an empty-state block, or a header followed by one row
 * per PendingWithdrawal. The screen keeps no state of its own. Refresh and opening a row go back
 * to the caller through onRefresh and onOpen. A row is tappable only when its item's canApprove is
 * true, and WithdrawalRow works out each row's status label and colour from canApprove and
 * decided.
 */
package com.soldedor.optitor.cosigner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soldedor.optitor.cosigner.approval.PendingWithdrawal
import com.soldedor.optitor.cosigner.approval.WithdrawalQueuePhase
import com.soldedor.optitor.cosigner.approval.WithdrawalQueueUiState
import com.soldedor.optitor.cosigner.design.Glyph
import com.soldedor.optitor.cosigner.design.Glyphs
import com.soldedor.optitor.cosigner.design.LocalOptitorColors
import com.soldedor.optitor.cosigner.design.OptitorScreen
import com.soldedor.optitor.cosigner.design.OptitorTopBar
import com.soldedor.optitor.cosigner.design.OptitorType
import com.soldedor.optitor.cosigner.design.ScreenHeader
import com.soldedor.optitor.cosigner.design.SecondaryButton

/** The withdrawal queue. Tapping an approvable row opens it. */
@Composable
fun WithdrawalApprovalsScreen(
    state: WithdrawalQueueUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpen: (PendingWithdrawal) -> Unit,
) {
    // Copied into a local val so the `is` checks below can smart-cast it, which is what lets the
    // Failed branch read phase.message.
    val phase = state.phase
    // The Refresh footer is left out only while Loading, so a Failed load can be retried from the
    // same screen.
    OptitorScreen(
        topBar = { OptitorTopBar("Withdrawal approvals", onBack = onBack) },
        footer = if (phase !is WithdrawalQueuePhase.Loading) {
            { SecondaryButton("Refresh", onRefresh) }
        } else null,
    ) {
        // The phase is tested before the items, so an empty list under Loading or Failed shows
        // that phase's block rather than "Nothing to approve"; the last two branches are reached
        // only in Loaded.
        when {
            phase is WithdrawalQueuePhase.Loading -> StatusBlock("Loading…", "Fetching withdrawals that need you.", spinning = true)
            phase is WithdrawalQueuePhase.Failed -> StatusBlock("Couldn't load withdrawals", phase.message, color = LocalOptitorColors.current.reject, icon = Glyphs.alert)
            state.items.isEmpty() -> StatusBlock(
                "Nothing to approve",
                "When a withdrawal needs your approval, it shows up here.",
                color = LocalOptitorColors.current.verify,
                icon = Glyphs.check,
            )
            else -> {
                // The badge counts only approvable items while every item is listed, e.g. three
                // rows of which one has canApprove give "1 waiting".
                ScreenHeader(
                    eyebrow = "Review and approve",
                    title = "Each withdrawal is signed on this phone only after you check its destination.",
                    badge = "${state.items.count { it.canApprove }} waiting",
                )
                Spacer(Modifier.height(20.dp))
                // Non-approvable items are still drawn, but with a null onClick, which
                // WithdrawalRow reads to drop both the click handler and the chevron.
                state.items.forEach { w ->
                    WithdrawalRow(w, onClick = if (w.canApprove) ({ onOpen(w) }) else null)
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
    }
}

/**
 * Draws one queue entry as a rounded card; onClick is null for a row that can't be opened.
 */
@Composable
private fun WithdrawalRow(withdrawal: PendingWithdrawal, onClick: (() -> Unit)?) {
    val c = LocalOptitorColors.current
    val shape = RoundedCornerShape(20.dp)
    // The state follows the queue's ranks: approvable, already decided, everything else.
    val (stateText, stateColor) = when {
        // canApprove is tested first, so an item that is both approvable and decided reads "Needs
        // your approval"; only items that are neither fall through to "Waiting for others".
        withdrawal.canApprove -> "Needs your approval" to c.brass
        withdrawal.decided -> "Decided by you" to c.verify
        else -> "Waiting for others" to c.ink3
    }
    // clip comes before background and clickable, so the fill and the touch ripple stay inside the
    // rounded shape; padding comes after clickable, so the whole card, margin included, takes the
    // tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.surface)
            .border(1.dp, c.hairline, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the chevron doesn't use, which keeps the
        // chevron at the right edge.
        Column(Modifier.weight(1f)) {
            // Amount and symbol are joined with a space exactly as the item holds them; no number
            // formatting is done here.
            Text(
                text = "${withdrawal.amount} ${withdrawal.assetSymbol}",
                style = OptitorType.checkMain,
                fontWeight = FontWeight.W600,
                color = c.ink,
            )
            Spacer(Modifier.height(2.dp))
            Text(withdrawal.toAddress, style = OptitorType.monoData, color = c.ink2)
            Spacer(Modifier.height(2.dp))
            Text(stateText, style = OptitorType.checkSub, color = stateColor)
        }
        // The chevron appears under the same condition as the clickable modifier, so only rows
        // that open show it.
        if (onClick != null) {
            Spacer(Modifier.width(14.dp))
            Glyph(Glyphs.chevronRight, color = c.ink3, size = 18.dp)
        }
    }
}
