/*
 * Renders the activation step entirely from one ActivationUiState: its phase, an optional failure
 * message and three optional identifiers. ActivationScreen turns the phase into done and failed
 * flags for ActivationRing, passes the phase to StatusChip, and passes phase and message to
 * titleFor and subtitleFor. The header accent, title colour, ring colour and centre glyph all
 * follow the same split between Activated, Failed and every other phase. The only state held is
 * the ring's infinite rotation and the remembered checkmark path, so a new phase simply recomposes
 * the screen.
 */
package com.soldedor.optitor.cosigner.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soldedor.optitor.cosigner.design.Dimens
import com.soldedor.optitor.cosigner.design.IdentifierCard
import com.soldedor.optitor.cosigner.design.LocalOptitorColors
import com.soldedor.optitor.cosigner.design.OptitorScreen
import com.soldedor.optitor.cosigner.design.OptitorTheme
import com.soldedor.optitor.cosigner.design.OptitorType
import com.soldedor.optitor.cosigner.design.ScreenHeader
import com.soldedor.optitor.cosigner.session.ActivationPhase
import com.soldedor.optitor.cosigner.session.ActivationUiState

/**
 * Step 3 — Activate.
 *
 * Shows a rotating arc while activation is in progress, a filled ring with a checkmark once the
 * device is activated, or a reject ring with "!" when activation stops. The [StatusChip] names the
 * current [ActivationPhase], [IdentifierCard]s appear as the co-signer id, recovery key fingerprint
 * and backup key become known, and a BrassNote at the bottom asks the user to keep the app open.
 */
@Composable
fun ActivationScreen(
    state: ActivationUiState,
    modifier: Modifier = Modifier,
) {
    val c = LocalOptitorColors.current
    // Both flags come from the one phase, so at most one is true; ActivationRing relies on this,
    // treating "neither" as in progress.
    val done = state.phase == ActivationPhase.Activated
    val failed = state.phase == ActivationPhase.Failed
    OptitorScreen(
        modifier = modifier,
        accent = when (state.phase) {
            // Only the two terminal phases tint the screen; every in-progress phase passes a null
            // accent.
            ActivationPhase.Activated -> c.verify
            ActivationPhase.Failed -> c.reject
            else -> null
        },
    ) {
        // The stepper gets 2 while the eyebrow reads Step 3, so keep the two together if steps are
        // renumbered.
        JourneyStepper(currentStep = 2)
        Spacer(Modifier.height(24.dp))

        // The state's message reaches the subtitle only in the Failed phase; see subtitleFor.
        ScreenHeader(
            title = titleFor(state.phase),
            subtitle = subtitleFor(state.phase, state.message),
            eyebrow = "Step 3 — Activate",
            titleColor = if (state.phase == ActivationPhase.Failed) c.reject else null,
        )

        Spacer(Modifier.height(28.dp))

        // The ring + status, centred.
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ActivationRing(done = done, failed = failed)
            Spacer(Modifier.height(18.dp))
            StatusChip(phase = state.phase)
        }

        // Identifiers (appear as they become known).
        if (state.slotPartyId != null) {
            // Each spacer sits inside its null check, so an unknown identifier leaves no gap
            // behind.
            Spacer(Modifier.height(24.dp))
            IdentifierCard(label = "Co-signer", value = state.slotPartyId)
        }
        if (state.recoveryKeyFp != null) {
            // Later cards get 10dp instead of 24dp, so if only the recovery key is known, it sits
            // 10dp below the chip.
            Spacer(Modifier.height(10.dp))
            IdentifierCard(label = "Recovery key", value = state.recoveryKeyFp)
        }
        if (state.kitObjectKey != null) {
            Spacer(Modifier.height(10.dp))
            IdentifierCard(label = "Backup", value = state.kitObjectKey)
        }

        Spacer(Modifier.height(24.dp))
        // The note is shown in every phase, including Activated and Failed.
        BrassNote()
    }
}

/** The activation ring: soft rotating arc, then a still filled ring + checkmark, or a reject "!" ring. */
@Composable
private fun ActivationRing(done: Boolean, failed: Boolean) {
    val c = LocalOptitorColors.current
    // done is tested before failed, so verify would win if both were ever true.
    val ringColor = when {
        done -> c.verify
        failed -> c.reject
        else -> c.brass
    }

    // The transition is created in every phase, but only the in-progress arc reads angle.
    val spin = rememberInfiniteTransition(label = "ring")
    // Linear 0 to 360 over 2400ms is 150 degrees per second; Restart jumps from 360 back to 0,
    // which is the same orientation, so the spin looks seamless.
    val angle by spin.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "ring-angle",
    )

    // With no keys, the path is parsed once and reused across recompositions; it stays in viewport
    // units until scaled below.
    val checkPath = remember {
        // Viewport 0..24: from (9,12) through (11,14) to (15,10).
        PathParser().parsePathString("M9 12l2 2 4-4").toPath()
    }

    Box(Modifier.size(140.dp), contentAlignment = Alignment.Center) {
        // Faint full track.
        Canvas(Modifier.fillMaxSize()) {
            // A stroke is centred on its path, so insetting the radius by half a stroke keeps the
            // ring inside the box: at density 2, a 280px box with a 4px stroke gives radius 138px
            // and an outer edge at 140px.
            val strokePx = 2.dp.toPx()
            drawCircle(
                color = c.hairline,
                radius = (size.minDimension - strokePx) / 2f,
                style = Stroke(width = strokePx),
            )
        }
        if (!done && !failed) {
            // Rotating arc while activation is in progress.
            Canvas(
                Modifier
                    .fillMaxSize()
                    .rotate(angle),
            ) {
                val strokePx = 2.dp.toPx()
                // With no size given, drawArc spans the full canvas bounds; -90 starts at twelve
                // o'clock, the 140-degree sweep runs clockwise, and the whole canvas is turned by
                // angle.
                drawArc(
                    color = ringColor,
                    startAngle = -90f,
                    sweepAngle = 140f,
                    useCenter = false,
                    style = Stroke(width = strokePx, cap = StrokeCap.Round),
                )
            }
        } else {
            // Full ring in the outcome colour.
            Canvas(Modifier.fillMaxSize()) {
                // Same inset as the track, so the outcome ring lies exactly over it.
                val strokePx = 2.dp.toPx()
                drawCircle(
                    color = ringColor,
                    radius = (size.minDimension - strokePx) / 2f,
                    style = Stroke(width = strokePx),
                )
            }
        }
        if (done) {
            Canvas(Modifier.size(34.dp)) {
                // Maps the 24-unit viewport onto the 34dp box: at density 3 the box is 102px, so
                // scale is 4.25 and the start point (9,12) lands at (38.25, 51).
                val scale = size.minDimension / 24f
                // Draw the checkmark in its 0..24 viewport scaled to the box.
                withTransform({ scale(scale, scale, pivot = Offset.Zero) }) {
                    // The stroke width is scaled along with the path, so 2 viewport units draw as
                    // 8.5px at the 4.25 scale above.
                    drawPath(
                        path = checkPath,
                        color = ringColor,
                        style = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
            }
        } else if (failed) {
            // The failure glyph is plain text in the title style, not a drawn path.
            Text(
                text = "!",
                color = ringColor,
                style = OptitorType.enrollTitle,
            )
        } else {
            // Waiting dots in the mono data style at 20sp, weight 600.
            val dotsStyle = OptitorType.monoData.copy(
                fontSize = 20.sp,
                fontWeight = FontWeight.W600,
            )
            // Brighter brass than the arc, so the centre dots stand out against the spinning ring.
            Text(
                text = "•••",
                color = c.brassBright,
                style = dotsStyle,
            )
        }
    }
}

/**
 * Shows a coloured dot and a short label for the phase; Idle and Connecting share one label. This
 * when, titleFor and subtitleFor are all exhaustive over ActivationPhase without an else, so
 * adding a phase breaks compilation in each until it is mapped.
 */
@Composable
private fun StatusChip(phase: ActivationPhase) {
    val c = LocalOptitorColors.current
    // Each branch pairs the dot colour with its label; only the terminal phases leave brass.
    val (dot, label) = when (phase) {
        ActivationPhase.Idle, ActivationPhase.Connecting -> c.brass to "Awaiting quorum"
        ActivationPhase.Adopting -> c.brass to "Receiving share"
        ActivationPhase.Refreshing -> c.brass to "Securing share"
        ActivationPhase.BackingUp -> c.brass to "Backing up"
        ActivationPhase.Activated -> c.verify to "Activated"
        ActivationPhase.Failed -> c.reject to "Stopped"
    }
    // A 999dp corner is larger than half of any chip height, and Compose clamps it, so the chip is
    // always a pill.
    Row(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(c.surface2)
            .border(1.dp, c.hairline, RoundedCornerShape(999.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 3dp corner on a 6dp box makes the dot a circle.
        Box(
            Modifier
                .size(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(dot),
        )
        // Labels are stored in sentence case and uppercased only when drawn.
        Text(
            text = label.uppercase(),
            color = c.ink2,
            style = OptitorType.label,
        )
    }
}

@Composable
private fun BrassNote() {
    val c = LocalOptitorColors.current
    // Brass fill at 6% alpha in dark theme and 10% in light, over a brassDim border.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.cardRadius))
            .background(c.brass.copy(alpha = if (c.isDark) 0.06f else 0.10f))
            .border(1.dp, c.brassDim, RoundedCornerShape(Dimens.cardRadius))
            .padding(horizontal = 18.dp, vertical = 16.dp),
    ) {
        // ink2 colours the whole note; the span from buildBrassNote overrides only the lead
        // sentence.
        Text(
            text = buildBrassNote(c.ink),
            color = c.ink2,
            style = OptitorType.checkSub.copy(textAlign = TextAlign.Start),
        )
    }
}

private fun buildBrassNote(ink: Color): AnnotatedString = buildAnnotatedString {
    // The bold ink span covers only the first sentence and its trailing space, so the body picks
    // up the Text colour.
    withStyle(SpanStyle(color = ink, fontWeight = FontWeight.W700)) { append("Keep the app open. ") }
    append("The device receives its share over an encrypted channel the moment quorum is met — no share ever leaves in the clear.")
}

/**
 * Idle and Connecting share a title, mirroring StatusChip.
 */
private fun titleFor(phase: ActivationPhase): String = when (phase) {
    ActivationPhase.Idle, ActivationPhase.Connecting -> "Awaiting quorum activation"
    ActivationPhase.Adopting -> "Receiving your share"
    ActivationPhase.Refreshing -> "Securing your share"
    ActivationPhase.BackingUp -> "Backing up"
    ActivationPhase.Activated -> "Co-signer ready"
    ActivationPhase.Failed -> "Couldn't activate"
}

private fun subtitleFor(phase: ActivationPhase, message: String?): String = when (phase) {
    ActivationPhase.Idle, ActivationPhase.Connecting ->
        "Your admins are approving this device as a signing party. This screen advances the moment they do."
    ActivationPhase.Adopting -> "Unsealing your share inside the secure element."
    ActivationPhase.Refreshing -> "Re-randomizing your share with the full party. Keep the app open."
    ActivationPhase.BackingUp -> "Sealing your Recovery Kit to your offline recovery key."
    ActivationPhase.Activated -> "This device is now a co-signer for your vault."
    // A null message falls back to the generic text; other phases ignore message even when it is
    // set.
    ActivationPhase.Failed -> message ?: "Activation ended before completing."
}

@Preview
@Composable
private fun ActivationPreview() = OptitorTheme(darkTheme = true) {
    // Only phase is set, so this previews the in-progress layout; the other fields take
    // ActivationUiState's defaults.
    ActivationScreen(ActivationUiState(phase = ActivationPhase.Idle))
}
