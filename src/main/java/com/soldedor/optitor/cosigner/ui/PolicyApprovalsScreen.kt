/*
 * Shows pending policy reviews as a list, and switches to a detail view for one review after a row
 * is tapped. The caller supplies a PolicyUiState and callbacks that drive both views.
 * PolicyApprovalsScreen holds the only local state, the selected policy id, and on each
 * recomposition it matches that id against state.reviews to pick the detail or the list. The
 * detail parses the review's document, lays out its rules through RuleCard, Line and amount, and
 * sends the approve tap to onApprove with the matched review. Leaving the detail clears the
 * selection and calls onAcknowledge.
 */
package com.soldedor.optitor.cosigner.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soldedor.optitor.cosigner.approval.PolicyPhase
import com.soldedor.optitor.cosigner.approval.PolicyReview
import com.soldedor.optitor.cosigner.approval.PolicyRule
import com.soldedor.optitor.cosigner.approval.PolicyUiState
import com.soldedor.optitor.cosigner.design.BrassSpinner
import com.soldedor.optitor.cosigner.design.Glyph
import com.soldedor.optitor.cosigner.design.Glyphs
import com.soldedor.optitor.cosigner.design.HeroBadge
import com.soldedor.optitor.cosigner.design.LocalOptitorColors
import com.soldedor.optitor.cosigner.design.OptiCard
import com.soldedor.optitor.cosigner.design.OptitorScreen
import com.soldedor.optitor.cosigner.design.OptitorTopBar
import com.soldedor.optitor.cosigner.design.OptitorType
import com.soldedor.optitor.cosigner.design.PrimaryButton
import com.soldedor.optitor.cosigner.design.ScreenHeader
import com.soldedor.optitor.cosigner.design.SecondaryButton

/** List of pending policy reviews. Tapping a row opens the detail screen. */
@Composable
fun PolicyApprovalsScreen(
    state: PolicyUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onApprove: (PolicyReview) -> Unit,
    onAcknowledge: () -> Unit,
) {
    // The selection is stored as a policyId rather than a PolicyReview, so a refreshed reviews
    // list still resolves to the current object for that id.
    var selectedId by remember { mutableStateOf<String?>(null) }
    val phase = state.phase

    // Show the detail view in place of the list once a review is selected.
    val selected = selectedId?.let { id -> state.reviews.firstOrNull { it.policyId == id } }
    // The second branch keeps the detail open when the id no longer matches any review but the
    // phase is Approved or Working. The Approved panel then still renders with a null review
    // instead of falling back to the list.
    if (selected != null || (selectedId != null && (phase is PolicyPhase.Approved || phase is PolicyPhase.Working))) {
        // One lambda serves the system back gesture, the top-bar back arrow and the Done button.
        // Each of them both drops the selection and tells the caller to acknowledge the phase.
        val closeDetail = {
            selectedId = null
            onAcknowledge()
        }
        BackHandler(onBack = closeDetail)
        ReviewDetail(
            review = selected,
            phase = phase,
            onBack = closeDetail,
            onApprove = {
                if (selected != null) onApprove(selected)
            },
        )
        // Returning here skips the list screen entirely while the detail is showing.
        return
    }

    // The Refresh footer is omitted while loading, so a second fetch can't be started mid-load.
    OptitorScreen(
        topBar = { OptitorTopBar("Policy approvals", onBack = onBack) },
        footer = if (phase !is PolicyPhase.Loading) {
            { SecondaryButton("Refresh", onRefresh) }
        } else null,
    ) {
        // Branch order matters: Loading and Failed take precedence over an empty list, so an empty
        // reviews list during a failed fetch shows the error, not "Nothing to approve".
        when {
            phase is PolicyPhase.Loading -> StatusBlock("Loading…", "Fetching policy changes that need you.", spinning = true)
            phase is PolicyPhase.Failed -> StatusBlock("Couldn't load approvals", phase.message, color = LocalOptitorColors.current.reject, icon = Glyphs.alert)
            state.reviews.isEmpty() -> StatusBlock(
                "Nothing to approve",
                "When an admin publishes a policy change that needs your approval, it shows up here.",
                color = LocalOptitorColors.current.verify,
                icon = Glyphs.check,
            )
            else -> {
                ScreenHeader(
                    eyebrow = "Review and approve",
                    title = "Each change is signed on this phone only after you read its rules.",
                    badge = "${state.reviews.size} waiting",
                )
                Spacer(Modifier.height(20.dp))
                state.reviews.forEach { r ->
                    ReviewRow(r, onClick = { selectedId = r.policyId })
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
    }
}

@Composable
private fun ReviewRow(review: PolicyReview, onClick: () -> Unit) {
    val c = LocalOptitorColors.current
    // Decode is forgiving; a bad row degrades to "0 rules" rather than
    // crashing the list.
    val ruleCount = runCatching { review.parsedDocument().rules.size }.getOrDefault(0)
    val shape = RoundedCornerShape(20.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.surface)
            .border(1.dp, c.hairline, shape)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(c.brassDim.copy(alpha = 0.6f)),
            contentAlignment = Alignment.Center,
        ) {
            Glyph(Glyphs.document, color = c.brass, size = 22.dp)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = "Policy version ${review.policyVersion}",
                style = OptitorType.checkMain,
                fontWeight = FontWeight.W600,
                color = c.ink,
            )
            Spacer(Modifier.height(2.dp))
            // Simple English plural, so 1 gives "1 rule", and 0 or 3 give "0 rules" or "3 rules".
            val rules = "$ruleCount rule${if (ruleCount == 1) "" else "s"}"
            // Only the first ten characters of createdAt are shown. A blank value drops the " · "
            // separator as well.
            val createdSuffix = if (review.createdAt.isBlank()) "" else " · " + review.createdAt.take(10)
            Text("$rules$createdSuffix", style = OptitorType.checkSub, color = c.ink3)
        }
        Glyph(Glyphs.chevronRight, color = c.ink3, size = 18.dp)
    }
}

@Composable
private fun ReviewDetail(review: PolicyReview?, phase: PolicyPhase, onBack: () -> Unit, onApprove: () -> Unit) {
    val c = LocalOptitorColors.current
    val done = phase is PolicyPhase.Approved
    val busy = phase is PolicyPhase.Working
    // doc is null either when no review was resolved or when parsing threw. Both cases disable the
    // approve button and show the unreadable-policy panel.
    val doc = review?.let { runCatching { it.parsedDocument() }.getOrNull() }

    OptitorScreen(
        topBar = { OptitorTopBar("Review policy", onBack = onBack) },
        accent = if (done) c.verify else null,
        footer = {
            when {
                done -> PrimaryButton("Done", onBack)
                else -> {
                    // Whoever started the change can't approve it; another
                    // admin has to sign this.
                    val initiatedByMe = review?.initiatedByMe == true
                    // The button is enabled only when the document parsed and the user did not
                    // start the change. The Working phase shows a loading state on it instead of
                    // disabling it.
                    PrimaryButton(
                        label = if (initiatedByMe) "Waiting for another admin" else "Approve with biometric",
                        onClick = onApprove,
                        enabled = doc != null && !initiatedByMe,
                        loading = busy,
                        icon = Glyphs.fingerprint,
                    )
                }
            }
        },
    ) {
        when {
            done -> StatusBlock(
                title = "Approved",
                subtitle = "Your signature was recorded. The policy publishes once enough approvers sign.",
                color = c.verify,
                icon = Glyphs.check,
            )
            // done is checked first, so the Approved panel appears even when review or doc is null
            // after the review has left the list.
            review == null || doc == null ->
                StatusBlock("Can't read this policy", "It can't be approved.", color = c.reject, icon = Glyphs.alert)
            else -> {
                ScreenHeader(
                    eyebrow = "${doc.rules.size} rule${if (doc.rules.size == 1) "" else "s"}, first match wins",
                    title = "Read every rule. Approving signs exactly this document.",
                    badge = "Policy version ${doc.version}",
                )
                // This banner repeats, in the body, the reason the footer button is disabled, so
                // it is visible next to the rules.
                if (review.initiatedByMe) {
                    Spacer(Modifier.height(14.dp))
                    StatusBlock(
                        title = "Waiting for another admin",
                        subtitle = "You started this change, so you can't approve it yourself. Another admin on the quorum must approve it from their phone.",
                        color = c.brass,
                        icon = Glyphs.alert,
                    )
                }
                // A failure is shown inline above the rules rather than replacing them. The
                // approve button's enabled rule does not look at Failed, so the user can retry.
                if (phase is PolicyPhase.Failed) {
                    Spacer(Modifier.height(14.dp))
                    OptiCard(accent = c.reject) { FailedPhaseMessage(phase, c) }
                }
                Spacer(Modifier.height(20.dp))
                // Render in priority order, matching "first match wins".
                doc.rules.sortedWith(PriorityComparator()).forEach { rule ->
                    RuleCard(rule)
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
    }
}

@Composable
private fun RuleCard(rule: PolicyRule) {
    val c = LocalOptitorColors.current
    // Only BLOCK and REQUIRE_APPROVAL get their own colour. Any other action string, including
    // unknown ones, is drawn in the verify colour.
    val actionColor = when (rule.action) {
        "BLOCK" -> c.reject
        "REQUIRE_APPROVAL" -> c.brass
        else -> c.verify
    }
    OptiCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("#${rule.priority}", style = OptitorType.monoData, color = c.ink3)
            Spacer(Modifier.width(8.dp))
            Text(
                rule.name,
                style = OptitorType.checkMain,
                fontWeight = FontWeight.W600,
                color = c.ink,
                modifier = Modifier.weight(1f),
            )
            // Underscores become spaces for display, so REQUIRE_APPROVAL reads "REQUIRE APPROVAL".
            Text(
                rule.action.replace('_', ' '),
                style = OptitorType.label.copy(fontSize = 10.5.sp),
                color = actionColor,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(actionColor.copy(alpha = 0.12f))
                    .padding(horizontal = 9.dp, vertical = 5.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        Line("Operation", rule.operation ?: "any")
        // Null and empty assets both read "any". A chainId is appended whether or not an asset is
        // set, so asset null with chainId 5 gives "any · chain 5".
        Line("Asset", (rule.asset?.ifEmpty { null } ?: "any") + (rule.chainId?.let { " · chain $it" } ?: ""))
        Line("Amount", amount(rule))
        Line("Destination", rule.dstAddressType?.ifEmpty { null } ?: "any")
        val groups = rule.authGroups.orEmpty()
        if (groups.isNotEmpty()) {
            // Only the exact string "OR" joins groups with "or". Null or any other authLogic value
            // joins them with "and".
            val sep = if (rule.authLogic == "OR") " or " else " and "
            // Each group reads as threshold of (userIds count plus groupIds count). For example,
            // threshold 2 with 3 users, and threshold 1 with 1 group, under "OR" gives "2 of 3 or
            // 1 of 1".
            Line("Approvers", groups.joinToString(sep) { "${it.threshold} of ${(it.userIds?.size ?: 0) + (it.groupIds?.size ?: 0)}" })
        }
    }
}

/**
 * Builds the amount line from the rule's bounds. A null or empty minimum counts as "0", and a
 * missing maximum switches to the open-ended "from" form.
 */
private fun amount(rule: PolicyRule): String {
    val cur = rule.amountCurrency ?: ""
    val min = rule.minAmount?.ifEmpty { null } ?: "0"
    val max = rule.maxAmount
    // trim() removes the trailing space left when there is no currency. minAmount "100", maxAmount
    // "500" and currency "USDC" give "100 – 500 USDC", while all three null give "from 0".
    return if (max != null) "$min – $max $cur".trim() else "from $min $cur".trim()
}

@Composable
private fun Line(label: String, value: String) {
    val c = LocalOptitorColors.current
    Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // A fixed 104dp label column keeps the values of every Line in a card aligned to the same
        // left edge.
        Text(label.uppercase(), style = OptitorType.label, color = c.ink3, modifier = Modifier.width(104.dp).padding(top = 2.dp))
        Text(value, style = OptitorType.checkSub.copy(fontSize = 14.sp), color = c.ink2)
    }
}

/**
 * Centred panel used for loading, failure, empty and approved states. It is public, so other
 * screens can reuse it. The tint defaults to brass when no colour is given.
 */
@Composable
fun StatusBlock(
    title: String,
    subtitle: String,
    color: Color? = null,
    icon: Path? = null,
    spinning: Boolean = false,
) {
    val c = LocalOptitorColors.current
    val tint = color ?: c.brass
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HeroBadge(color = tint) {
            // spinning takes precedence over icon. With neither set, the badge renders empty.
            when {
                spinning -> BrassSpinner(size = 28.dp, color = tint)
                icon != null -> Glyph(icon, color = tint, size = 30.dp, strokeWidth = 2.2f)
            }
        }
        Spacer(Modifier.height(20.dp))
        Text(title, style = OptitorType.enrollTitle.copy(textAlign = TextAlign.Center), color = c.ink)
        Spacer(Modifier.height(8.dp))
        Text(subtitle, style = OptitorType.enrollSubtitle.copy(textAlign = TextAlign.Center), color = c.ink2)
    }
}
