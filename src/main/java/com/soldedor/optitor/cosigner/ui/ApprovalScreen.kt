/*
 * Renders the approval step for a withdrawal request, choosing its content from the phase held in
 * ApprovalUiState. ApprovalScreen maps each phase to a status block, a retry button, or the full
 * challenge with a hold-to-approve control and a reject button. Once the request reaches a
 * terminal phase, it tints the screen and can add a return footer. ChallengeBody lays out every
 * challenge field through the small KeyValue, AddressField, FactLine and FieldCard helpers, each
 * drawing its value in monospace and at full length. HoldToApproveButton keeps a pressed flag and
 * an Animatable fill in remembered state, and approval fires only when the fill animation
 * completes while the press is still held.
 */
package com.soldedor.optitor.cosigner.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.soldedor.optitor.cosigner.approval.ApprovalChallenge
import com.soldedor.optitor.cosigner.approval.ApprovalPhase
import com.soldedor.optitor.cosigner.approval.ApprovalUiState
import com.soldedor.optitor.cosigner.design.BrassSpinner
import com.soldedor.optitor.cosigner.design.Dimens
import com.soldedor.optitor.cosigner.design.Glyph
import com.soldedor.optitor.cosigner.design.Glyphs
import com.soldedor.optitor.cosigner.design.HeroBadge
import com.soldedor.optitor.cosigner.design.LocalOptitorColors
import com.soldedor.optitor.cosigner.design.OptitorScreen
import com.soldedor.optitor.cosigner.design.OptitorTheme
import com.soldedor.optitor.cosigner.design.OptitorType
import com.soldedor.optitor.cosigner.design.PrimaryButton
import com.soldedor.optitor.cosigner.design.SecondaryButton

/**
 * Approve or reject a withdrawal: journey stepper, an "awaiting you" eyebrow, the amount in base
 * units, and a monospace destination address drawn in the brighter brass, never ellipsized.
 *
 * The approve button is a **hold-to-approve** control: it fills a brass progress bar while held, and
 * only a full hold fires [onApprove] (releasing early cancels). Once the request is approved or
 * rejected, [onDone] (if given) is offered as a "Back to requests" button.
 */
@Composable
fun ApprovalScreen(
    state: ApprovalUiState,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onDone: (() -> Unit)? = null,
) {
    val colors = LocalOptitorColors.current
    // Offer a "Back to requests" once the approval is resolved and the caller wants a way home.
    val resolved: (@Composable ColumnScope.() -> Unit)? =
        if (onDone != null && (state.phase == ApprovalPhase.Approved || state.phase == ApprovalPhase.Rejected)) {
            { PrimaryButton("Back to requests", onDone) }
        } else {
            null
        }
    // Tint the screen wash for terminal states: verify on approve, reject on reject/fail.
    val outcome = when (state.phase) {
        ApprovalPhase.Approved -> colors.verify
        ApprovalPhase.Rejected, ApprovalPhase.Failed -> colors.reject
        else -> null
    }

    // Ready / Submitting show the challenge once it has loaded; every other phase shows a
    // centered status.
    OptitorScreen(modifier = modifier, accent = outcome, footer = resolved) {
        JourneyStepper(currentStep = 3, color = colors.verify)
        Spacer(Modifier.height(22.dp))
        when (state.phase) {
            ApprovalPhase.Loading ->
                CenterStatus(colors.brass, "Loading approval\u2026", "Fetching what you're about to sign.", spinning = true)
            ApprovalPhase.Approved ->
                CenterStatus(colors.verify, "Approved", "Your signature was sent to the coordinator.", glyph = "\u2713")
            ApprovalPhase.Rejected ->
                CenterStatus(colors.reject, "Rejected", "You declined this withdrawal.", glyph = "\u2715")
            ApprovalPhase.Failed -> {
                // When the state carries no message, the fixed fallback sentence is used, so the
                // failure block never shows an empty subtitle.
                CenterStatus(colors.reject, "Something went wrong", state.message ?: "The request didn't complete.", glyph = "!")
                Spacer(Modifier.height(20.dp))
                PrimaryButton("Try again", onRetry)
            }
            ApprovalPhase.Ready, ApprovalPhase.Submitting -> {
                val challenge = state.challenge
                // If the phase is Ready or Submitting but no challenge has arrived yet, the
                // spinner shows with no subtitle, so the body and buttons never render against
                // missing fields.
                if (challenge == null) {
                    CenterStatus(colors.brass, "Loading approval\u2026", spinning = true)
                } else {
                    ChallengeBody(challenge)
                    Spacer(Modifier.height(22.dp))
                    // While submitting, both buttons are replaced by a spinner, so no further
                    // approve or reject can be issued until the phase changes.
                    if (state.phase == ApprovalPhase.Submitting) {
                        CenterStatus(colors.brass, "Signing\u2026", "Confirm with your biometric to approve.", spinning = true)
                    } else {
                        HoldToApproveButton(onApprove)
                        Spacer(Modifier.height(10.dp))
                        SecondaryButton("Reject", onReject, danger = true)
                    }
                }
            }
        }
    }
}

/** The challenge itself: warn-eyebrow, large amount, status pill, then labeled fields. */
@Composable
private fun ChallengeBody(challenge: ApprovalChallenge) {
    val colors = LocalOptitorColors.current

    // "Awaiting you" eyebrow.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        // A 7 dp square clipped with 4 dp corners renders as a round dot in the reject color
        // beside the eyebrow text.
        Box(Modifier.size(7.dp).clip(RoundedCornerShape(4.dp)).background(colors.reject))
        Text("Withdrawal awaiting you".uppercase(), color = colors.reject, style = OptitorType.label.copy(fontSize = 11.sp, letterSpacing = 0.16.em))
    }
    Spacer(Modifier.height(14.dp))

    // Large base-units amount, with the asset symbol alongside.
    Row(verticalAlignment = Alignment.Bottom) {
        // Preserve the exact base-units string — never reformat to decimals.
        Text(
            challenge.amountBaseUnits,
            color = colors.ink,
            style = OptitorType.monoData.copy(fontSize = 40.sp, fontWeight = FontWeight.W700, letterSpacing = (-0.02).em, lineBreak = LineBreak.Simple),
        )
        Spacer(Modifier.width(8.dp))
        // The bottom padding lifts the symbol toward the baseline of the 40 sp amount beside it.
        // The preview, for example, shows "1250000000" followed by "USDC", with no decimal point
        // inserted.
        Text(challenge.asset, color = colors.brass, style = OptitorType.checkMain.copy(fontSize = 18.sp), fontWeight = FontWeight.W600, modifier = Modifier.padding(bottom = 4.dp))
    }
    Text("base units \u2014 smallest denomination, not decimal-adjusted", color = colors.ink3, style = OptitorType.checkSub)
    Spacer(Modifier.height(10.dp))

    // Chain ID + expiry chip.
    Row(
        Modifier.clip(RoundedCornerShape(999.dp)).background(colors.surface2).border(1.dp, colors.hairline, RoundedCornerShape(999.dp)).padding(horizontal = 11.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Box(Modifier.size(6.dp).clip(RoundedCornerShape(3.dp)).background(colors.brass))
        // Both values are interpolated as given, so the preview reads "Chain 8453 · expires 12
        // min". The enclosing row's 999 dp corner radius exceeds any chip height, so the chip is
        // clipped into a full pill.
        Text("Chain ${challenge.chainId} \u00b7 expires ${challenge.expiresAt}", color = colors.ink2, style = OptitorType.monoData.copy(fontSize = 12.sp))
    }
    Spacer(Modifier.height(18.dp))

    // Security-critical destination + vault: full, monospace, never ellipsized.
    KeyValue("TO ADDRESS \u2014 VERIFY IN FULL", challenge.toAddress, colors.brassBright)
    KeyValue("FROM VAULT", challenge.fromVault, colors.ink)

    Spacer(Modifier.height(6.dp))
    // Asset and chain ID repeat values already shown in the amount row and the chip. The 10 dp
    // spacers sit between lines only, with none after the last.
    FieldCard {
        FactLine("Asset", challenge.asset); Spacer(Modifier.height(10.dp))
        FactLine("Chain ID", challenge.chainId.toString()); Spacer(Modifier.height(10.dp))
        FactLine("Policy version", challenge.policyVersion.toString()); Spacer(Modifier.height(10.dp))
        FactLine("Expires", challenge.expiresAt)
    }
    Spacer(Modifier.height(12.dp))

    // Nonce and transaction each get their own card with the label stacked above the value, so the
    // value gets the full card width instead of sharing a row with its label as in FactLine.
    AddressField("NONCE", challenge.nonce)
    Spacer(Modifier.height(12.dp))
    AddressField("TRANSACTION", challenge.txId)
}

@Composable
private fun KeyValue(label: String, value: String, valueColor: Color) {
    val colors = LocalOptitorColors.current
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Text(label, color = colors.ink3, style = OptitorType.label)
        Spacer(Modifier.height(5.dp))
        // Full and monospace — never ellipsized.
        Text(value, color = valueColor, style = OptitorType.monoData.copy(lineBreak = LineBreak.Simple))
    }
    // The divider sits outside the padded column, so it spans the full width below the 12 dp
    // bottom padding and separates consecutive pairs.
    Box(Modifier.fillMaxWidth().height(1.dp).background(colors.hairlineSoft))
}

@Composable
private fun AddressField(label: String, value: String) {
    val colors = LocalOptitorColors.current
    FieldCard {
        Text(label, color = colors.ink3, style = OptitorType.label)
        Spacer(Modifier.height(5.dp))
        // LineBreak.Simple is used with no maxLines or overflow argument, so a long hex value
        // wraps onto further lines rather than being cut off.
        Text(value, color = colors.ink, style = OptitorType.monoData.copy(lineBreak = LineBreak.Simple))
    }
}

@Composable
private fun FactLine(label: String, value: String) {
    val colors = LocalOptitorColors.current
    // SpaceBetween pushes the label to the start and the value to the end of the full-width row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.ink2, style = OptitorType.checkSub)
        Text(value, color = colors.ink, style = OptitorType.monoData.copy(lineBreak = LineBreak.Simple), fontWeight = FontWeight.W500)
    }
}

@Composable
private fun FieldCard(content: @Composable ColumnScope.() -> Unit) {
    val colors = LocalOptitorColors.current
    // The same Dimens.fieldRadius shape is used for both the clip and the border, so the outline
    // follows the clipped corners.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Dimens.fieldRadius)).background(colors.surface)
            .border(1.dp, colors.hairline, RoundedCornerShape(Dimens.fieldRadius))
            .padding(horizontal = Dimens.fpPadH, vertical = 13.dp),
        content = content,
    )
}

/**
 * Hold-to-approve: press and hold for ~900 ms to fire [onApprove]; releasing early cancels. A brass
 * progress bar fills across the button while held.
 */
@Composable
private fun HoldToApproveButton(onApprove: () -> Unit) {
    val colors = LocalOptitorColors.current
    // One fixed label color is chosen for dark themes and another for light ones, drawn over the
    // brass gradient background.
    val onAccentLabel = if (colors.isDark) Color(0xFF1A1405) else Color(0xFFFFFFFF)
    // The state object is kept alongside the delegated var so it can be handed to
    // holdToApproveButtonPress. The pointerInput block keyed on Unit is set up once and then works
    // through this remembered object rather than a captured Boolean.
    val pressedState = remember { mutableStateOf(false) }
    var pressed by pressedState
    val fill = remember { Animatable(0f) }

    // Each change of pressed cancels the running effect and starts a new one. Pressing starts the
    // 900 ms fill. Releasing at, say, 400 ms cancels that fill midway, and the new effect drains
    // the bar to zero over 180 ms, so onApprove is never reached.
    LaunchedEffect(pressed) {
        if (!pressed) {
            fill.animateTo(0f, tween(180))
        } else {
            fill.animateTo(1f, tween(900))
            // Execution reaches this call only when the 900 ms animation finished without
            // cancellation, meaning the press was held throughout.
            onApprove()          // full hold reached → approve
            // Clearing pressed restarts the effect under the released key, and snapTo empties the
            // bar at once instead of draining it over 180 ms.
            pressed = false      // release the gesture
            fill.snapTo(0f)
        }
    }

    Box(
        Modifier.fillMaxWidth().height(Dimens.buttonHeight).clip(RoundedCornerShape(Dimens.buttonRadius))
            .background(Brush.verticalGradient(listOf(colors.brassBright, colors.brass)))
            .pointerInput(Unit) {
                detectTapGestures(onPress = { holdToApproveButtonPress(pressedState) })
            },
        contentAlignment = Alignment.Center,
    ) {
        // Progress fill that grows under the label while the button is held.
        Box(
            Modifier.fillMaxHeight().fillMaxWidth(fill.value).align(Alignment.CenterStart)
                .background(colors.brassBright.copy(alpha = 0.55f)),
        )
        // The fill box is declared before this row, so the label draws on top of it. The fill's
        // width is fill.value times the button width, aligned to the start; at 0.5 it covers the
        // left half.
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
            LockGlyph(onAccentLabel)
            // The label switches on pressed, so it reads "Keep holding…" only while a press is in
            // progress.
            Text(
                if (pressed) "Keep holding\u2026" else "Hold to approve \u00b7 Biometric",
                color = onAccentLabel,
                style = OptitorType.checkMain.copy(fontSize = 16.sp),
                fontWeight = FontWeight.W700,
            )
        }
    }
}

/** Small padlock glyph for the hold button (on-accent ink, no platform font). */
@Composable
private fun LockGlyph(color: Color) {
    val path = remember {
        // The path is parsed once and kept by remember, instead of being reparsed on every draw
        // pass.
        PathParser().parsePathString("M8 10V7.5a4 4 0 018 0V10M4.5 10h15v11h-15z").toPath()
    }
    Canvas(Modifier.size(17.dp)) {
        // The path coordinates lie in a 24-unit square, so s maps them onto the canvas. For a 17
        // dp canvas at density 2 (34 px), s is about 1.42.
        val s = size.minDimension / 24f
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            // The stroke is drawn inside the scale transform, so its 1.8 width is in path units
            // and scales too, to about 2.55 px in that example.
            drawPath(path, color, style = Stroke(width = 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

/** Centered status block: a badge with a spinner or glyph, a title and an optional subtitle. */
@Composable
private fun CenterStatus(
    accent: Color,
    title: String,
    subtitle: String? = null,
    glyph: String? = null,
    spinning: Boolean = false,
) {
    val colors = LocalOptitorColors.current
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        HeroBadge(color = accent) {
            // Spinning takes priority over any glyph. The check and cross characters select their
            // matching icons, and any other non-null glyph, such as "!", draws the alert icon.
            // With neither set, the badge stays empty.
            when {
                spinning -> BrassSpinner(size = 28.dp, color = accent)
                glyph == "\u2713" -> Glyph(Glyphs.check, color = accent, size = 30.dp, strokeWidth = 2.4f)
                glyph == "\u2715" -> Glyph(Glyphs.close, color = accent, size = 28.dp, strokeWidth = 2.4f)
                glyph != null -> Glyph(Glyphs.alert, color = accent, size = 30.dp, strokeWidth = 2f)
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(title, color = colors.ink, style = OptitorType.enrollTitle.copy(textAlign = TextAlign.Center))
        // The spacer sits inside the check, so a title-only status leaves no trailing gap.
        if (subtitle != null) {
            Spacer(Modifier.height(6.dp))
            Text(subtitle, color = colors.ink2, style = OptitorType.enrollSubtitle, textAlign = TextAlign.Center)
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun ApprovalPreview() {
    // The preview renders ChallengeBody and the buttons directly in a dark theme, with a fixed
    // sample challenge and no-op callbacks. It bypasses ApprovalUiState and the phase logic
    // entirely.
    OptitorTheme(darkTheme = true) {
        OptitorScreen {
            JourneyStepper(currentStep = 3, color = LocalOptitorColors.current.verify)
            Spacer(Modifier.height(22.dp))
            ChallengeBody(
                ApprovalChallenge(
                    asset = "USDC", amountBaseUnits = "1250000000", chainId = 8453,
                    toAddress = "0x8f3ac1d9e44b7a2c5d6f3e1a9b8c7d65ab8f3ac1",
                    expiresAt = "12 min", fromVault = "Vault · primary",
                    txId = "0xa1b2…c3d4e5f60718", nonce = "0x7f3c…91a2b4de", policyVersion = 12,
                    domain = "optitor/approval/v1",
                ),
            )
            Spacer(Modifier.height(22.dp))
            HoldToApproveButton({})
            Spacer(Modifier.height(10.dp))
            SecondaryButton("Reject", {}, danger = true)
        }
    }
}
