/*
 * Renders the one-time enrollment screen from an EnrollUiState. The phase is reduced to two flags,
 * failed and enrolled, and these choose the accent colour, footer buttons, stepper step, badge
 * icon and header text. The checklist in the state feeds SecurityRows, which marks at most one row
 * as active, and each row draws its status box through CheckIcon. The onRetry and onRescan
 * callbacks are reachable only from the footer, and the footer exists only while a failure phase
 * is shown.
 */
package com.soldedor.optitor.cosigner.enroll

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.soldedor.optitor.cosigner.design.BrassSpinner
import com.soldedor.optitor.cosigner.design.CardDivider
import com.soldedor.optitor.cosigner.design.Glyph
import com.soldedor.optitor.cosigner.design.Glyphs
import com.soldedor.optitor.cosigner.design.HeroBadge
import com.soldedor.optitor.cosigner.design.OptiCard
import com.soldedor.optitor.cosigner.design.OptitorScreen
import com.soldedor.optitor.cosigner.design.OptitorTheme
import com.soldedor.optitor.cosigner.design.OptitorType
import com.soldedor.optitor.cosigner.design.PrimaryButton
import com.soldedor.optitor.cosigner.design.ScreenHeader
import com.soldedor.optitor.cosigner.design.SecondaryButton
import com.soldedor.optitor.cosigner.design.LocalOptitorColors
import com.soldedor.optitor.cosigner.ui.JourneyStepper

/**
 * One-time enrollment of this phone. Shows progress while the approval key is
 * created, and retry actions when enrollment fails.
 */
@Composable
fun EnrollmentScreen(
    state: EnrollUiState,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit = {},
    onRescan: (() -> Unit)? = null,
) {
    val c = LocalOptitorColors.current
    // Only these three phases count as failure. Any other phase except Enrolled takes the
    // in-progress branch in every decision below.
    val failed = state.phase == EnrollPhase.Error ||
        state.phase == EnrollPhase.BiometricUnavailable ||
        state.phase == EnrollPhase.BiometricInvalidated
    val enrolled = state.phase == EnrollPhase.Enrolled

    // The accent and footer stay null unless the phase failed, so the in-progress and enrolled
    // screens have no buttons at all.
    OptitorScreen(
        modifier = modifier,
        accent = if (failed) c.reject else null,
        footer = if (failed) {
            {
                PrimaryButton("Try again", onRetry)
                // The rescan button is left out when no callback is supplied, so the footer then
                // offers only the retry button.
                if (onRescan != null) SecondaryButton("Scan a new pairing code", onRescan)
            }
        } else {
            null
        },
    ) {
        // Step 2 is reached only when enrolled. The failed and in-progress states both stay on
        // step 1.
        JourneyStepper(currentStep = if (enrolled) 2 else 1)
        Spacer(Modifier.height(28.dp))

        // In this when and the next, failed is tested before enrolled. The two flags cannot both
        // be true, because they come from different phases, so the order only sets which branch is
        // read first.
        HeroBadge(
            color = when {
                failed -> c.reject
                enrolled -> c.verify
                else -> c.brass
            },
        ) {
            when {
                failed -> Glyph(Glyphs.alert, c.reject, 28.dp, 1.7f)
                enrolled -> Glyph(Glyphs.check, c.verify, 28.dp, 2.0f)
                else -> BrassSpinner(28.dp)
            }
        }
        Spacer(Modifier.height(20.dp))

        when {
            failed -> {
                // Within this branch the phase is Error, BiometricUnavailable or
                // BiometricInvalidated, so else covers Error. A null message falls back to the
                // generic subtitle.
                val head = when (state.phase) {
                    EnrollPhase.BiometricUnavailable -> "Set up a fingerprint or face first"
                    EnrollPhase.BiometricInvalidated -> "Your biometrics changed"
                    else -> "Couldn't secure this device"
                }
                ScreenHeader(
                    eyebrow = "Enrollment stopped",
                    title = head,
                    subtitle = state.message ?: "Something went wrong. Try again.",
                    eyebrowColor = c.reject,
                )
            }
            enrolled -> ScreenHeader(
                eyebrow = "Device enrolled",
                title = "This phone is ready",
                subtitle = "Your admins now approve it in the console. Opening your device status…",
                eyebrowColor = c.verify,
            )
            else -> ScreenHeader(
                eyebrow = "Securing this device",
                title = "Creating your approval key",
                subtitle = buildAnnotatedString {
                    // Only "on this phone" gets the ink colour and W600 weight. The text around it
                    // keeps the header's default subtitle style.
                    append("Your key is made ")
                    withStyle(SpanStyle(color = c.ink, fontWeight = FontWeight.W600)) {
                        append("on this phone")
                    }
                    append(" and never leaves it. Only your biometric can use it.")
                },
            )
        }

        Spacer(Modifier.height(24.dp))
        // Passing failed lets the checklist stop every spinner once enrollment has stopped, even
        // when some steps are still incomplete.
        SecurityRows(state.checklist, failed)
        Spacer(Modifier.height(16.dp))
        OptiCard(padding = PaddingValues(horizontal = 18.dp, vertical = 14.dp)) {
            Text(
                text = "No account keys, no recovery phrase. The key stays sealed in this " +
                    "phone's keystore. Your custody shares were created and kept safe by the admins.",
                color = c.ink3,
                style = OptitorType.checkSub,
            )
        }
        Spacer(Modifier.height(18.dp))
        Row(verticalAlignment = Alignment.Top) {
            Glyph(Glyphs.lock, c.ink3, 15.dp, 1.6f)
            Spacer(Modifier.width(10.dp))
            Text(
                text = "Kept in this phone's keystore. Nothing on this screen leaves the device " +
                    "except the public key.",
                color = c.ink3,
                style = OptitorType.checkSub,
            )
        }
    }
}

@Composable
private fun SecurityRows(checklist: ChecklistState, failed: Boolean) {
    // The list order must match the indices 0, 1 and 2 used by the CheckRows below. For example,
    // with biometricReady true and the other two false, indexOfFirst returns 1, so "Approval key
    // created" spins. When all three are true, it returns -1 and no row spins.
    val rows = listOf(checklist.biometricReady, checklist.keyAttested, checklist.shareSealed)
    // While enrolling, the first incomplete row shows live progress; on failure nothing spins.
    val activeIndex = if (failed) -1 else rows.indexOfFirst { !it }
    OptiCard(padding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
        CheckRow(
            done = checklist.biometricReady,
            active = activeIndex == 0,
            title = "Biometric ready",
            subtitle = "fingerprint or face, no passcode fallback",
        )
        CardDivider()
        CheckRow(
            done = checklist.keyAttested,
            active = activeIndex == 1,
            title = "Approval key created",
            subtitle = "kept in this phone's keystore",
        )
        CardDivider()
        // This row's done flag comes from shareSealed, even though its title describes the
        // biometric lock check.
        CheckRow(
            done = checklist.shareSealed,
            active = activeIndex == 2,
            title = "Biometric lock checked",
            subtitle = "the key opens only with your biometric",
        )
    }
}

@Composable
private fun CheckRow(done: Boolean, active: Boolean, title: String, subtitle: String) {
    val c = LocalOptitorColors.current
    // The row fills the card width, and its vertical padding sets the spacing between the
    // dividers.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CheckIcon(done = done, active = active)
        Spacer(Modifier.width(14.dp))
        // Weight 1f gives the text column all the width left after the 34dp icon and the 14dp gap,
        // so long subtitles wrap instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            // Done and active rows use the stronger ink colour. Rows still waiting use ink2, so
            // the current step stands out from later ones.
            Text(
                text = title,
                color = if (done || active) c.ink else c.ink2,
                fontWeight = FontWeight.W600,
                style = OptitorType.checkMain,
            )
            Spacer(Modifier.height(2.dp))
            Text(text = subtitle, color = c.ink3, style = OptitorType.checkSub)
        }
    }
}

/**
 * Shows one of three looks: a check on the verifyDim background when done, a spinner when active,
 * or a faint dot when pending. Done takes precedence over active.
 */
@Composable
private fun CheckIcon(done: Boolean, active: Boolean) {
    val c = LocalOptitorColors.current
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(if (done) c.verifyDim else c.surface2),
        contentAlignment = Alignment.Center,
    ) {
        // AnimatedVisibility stays in the composition, so the check can fade in and out. While the
        // check fades out, the branch below already draws the spinner or the dot, and the two can
        // overlap for a moment.
        AnimatedVisibility(visible = done, enter = fadeIn(), exit = fadeOut()) {
            Glyph(Glyphs.check, c.verify, 16.dp, 2.6f)
        }
        if (!done) {
            if (active) {
                BrassSpinner(16.dp)
            } else {
                // The 6dp box clipped with a 3dp radius draws a round dot at 60% alpha of ink3,
                // marking a step that has not started.
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(c.ink3.copy(alpha = 0.6f)),
                )
            }
        }
    }
}

@Preview(name = "Enrollment", widthDp = 390, heightDp = 844, showBackground = true)
@Composable
private fun EnrollmentPreview() { OptitorTheme(darkTheme = true) { } }
