/*
 * Renders the paired-device home area of the co-signer app as three views switched by local state
 * rather than a navigation graph: a home summary, a device-and-security view and an about view.
 * CoSignerHomeScreen holds the current view and passes the caller's callbacks down to HomeRoot,
 * SecurityScreen and AboutScreen, while the system back button and each view's back arrow step
 * About → Security → Home. HomeMode sets the home view's accent colours, texts and footer buttons:
 * Pending offers a status check and an optional join action, while Approver and Signer open the
 * decision queues. Reset reaches the caller only after the user confirms it in a dialog. Small
 * private composables draw the shared rows, tiles and labels.
 */
package com.soldedor.optitor.cosigner.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soldedor.optitor.cosigner.design.BrandHeader
import com.soldedor.optitor.cosigner.design.Glyph
import com.soldedor.optitor.cosigner.design.Glyphs
import com.soldedor.optitor.cosigner.design.LocalOptitorColors
import com.soldedor.optitor.cosigner.design.OptiCard
import com.soldedor.optitor.cosigner.design.OptitorScreen
import com.soldedor.optitor.cosigner.design.OptitorTheme
import com.soldedor.optitor.cosigner.design.OptitorTopBar
import com.soldedor.optitor.cosigner.design.OptitorType
import com.soldedor.optitor.cosigner.design.PrimaryButton
import com.soldedor.optitor.cosigner.design.ScreenHeader
import com.soldedor.optitor.cosigner.design.SecondaryButton
import com.soldedor.optitor.cosigner.design.StatusPill

/** Which view Home is currently on (kept as local state — no nav graph). */
private enum class HomeScreen { Home, Security, About }

/**
 * Holds which view is shown and routes callbacks into it. The caller's callbacks are passed
 * through unchanged, and the navigation lambdas only write `screen`. The same modifier goes to
 * whichever view is current.
 */
@Composable
fun CoSignerHomeScreen(
    mode: HomeMode,
    deviceId: String,
    baseUrl: String,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
    onCheckStatus: () -> Unit = {},
    checking: Boolean = false,
    statusNote: String? = null,
    onOpenPolicies: () -> Unit = {},
    onOpenWithdrawals: () -> Unit = {},
    onActivate: (() -> Unit)? = null,
) {
    // `remember` keeps the view across recompositions but not across configuration changes or
    // process recreation, because it is not saveable. After those the area reopens on Home.
    var screen by remember { mutableStateOf(HomeScreen.Home) }
    // Sub-screens handle system back to Home (About → Security, others → Home).
    BackHandler(enabled = screen != HomeScreen.Home) {
        // The handler is disabled on Home, so a back press there falls through to the next back
        // handler, such as the activity's default. A back press from About lands on Security,
        // which matches AboutScreen's own back arrow.
        screen = if (screen == HomeScreen.About) HomeScreen.Security else HomeScreen.Home
    }

    // The `when` covers every HomeScreen value. A new view needs a branch here, and the back
    // handler above decides where it returns.
    when (screen) {
        // Home gets every input except baseUrl and onReset, which only the Security view uses.
        HomeScreen.Home -> HomeRoot(
            mode = mode,
            deviceId = deviceId,
            onCheckStatus = onCheckStatus,
            checking = checking,
            statusNote = statusNote,
            onOpenPolicies = onOpenPolicies,
            onOpenWithdrawals = onOpenWithdrawals,
            onActivate = onActivate,
            onSecurity = { screen = HomeScreen.Security },
            modifier = modifier,
        )
        HomeScreen.Security -> SecurityScreen(
            mode = mode,
            deviceId = deviceId,
            baseUrl = baseUrl,
            onReset = onReset,
            onAbout = { screen = HomeScreen.About },
            onBack = { screen = HomeScreen.Home },
            modifier = modifier,
        )
        // About only needs a way back, and it returns to Security rather than Home.
        HomeScreen.About -> AboutScreen(
            onBack = { screen = HomeScreen.Security },
            modifier = modifier,
        )
    }
}

/** Home — the “you’re paired” state: security posture + mode + optional status recheck. */
@Composable
private fun HomeRoot(
    mode: HomeMode,
    deviceId: String,
    onCheckStatus: () -> Unit,
    checking: Boolean,
    statusNote: String?,
    onOpenPolicies: () -> Unit,
    onOpenWithdrawals: () -> Unit,
    onActivate: (() -> Unit)?,
    onSecurity: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalOptitorColors.current
    // Approver and Signer both count as live. Only Pending is not live, and it switches the
    // accents from verify to brass throughout this view.
    val isLive = mode != HomeMode.Pending

    OptitorScreen(
        modifier = modifier,
        accent = if (isLive) c.verify else c.brass,
        footer = {
            // Pending → the primary action is "check status". Approver/Signer → queues.
            when (mode) {
                // While `checking` is true, the caller's in-flight status check is reflected in
                // the primary button. The join button appears only when the caller supplies
                // onActivate, so passing null hides it.
                HomeMode.Pending -> {
                    PrimaryButton(label = "Check status", onClick = onCheckStatus, loading = checking)
                    onActivate?.let {
                        SecondaryButton(label = "Join as signing party", onClick = it)
                    }
                }
                // An approver gets both queues, with withdrawals as the primary action and policy
                // approvals as the secondary.
                HomeMode.Approver -> {
                    // The two decision queues.
                    PrimaryButton(
                        label = "Withdrawal requests",
                        onClick = onOpenWithdrawals,
                        icon = Glyphs.fingerprint,
                    )
                    SecondaryButton(label = "Policy approvals", onClick = onOpenPolicies)
                }
                // A signer gets only the withdrawal queue and has no policy approvals button.
                HomeMode.Signer ->
                    PrimaryButton(
                        label = "Withdrawal requests",
                        onClick = onOpenWithdrawals,
                        icon = Glyphs.fingerprint,
                    )
            }
        },
    ) {
        // The lock button in the header and the "Device & security" row at the bottom both call
        // onSecurity, so there are two entries to the same view.
        BrandHeader {
            // Header shortcut to device & security.
            RoundIconButton(path = Glyphs.lock, onClick = onSecurity)
        }
        Spacer(Modifier.height(20.dp))

        // The stepper shows step 4 once the device is live and step 2 while it is pending.
        JourneyStepper(currentStep = if (isLive) 4 else 2, steps = STEPS_READY)
        Spacer(Modifier.height(28.dp))

        // Pill + per-mode title/subtitle.
        val pillLabel = when (mode) {
            HomeMode.Pending -> "Awaiting activation"
            HomeMode.Approver -> "Approver active"
            HomeMode.Signer -> "Co-signer active"
        }
        // The pill colour follows the same live/pending split as the screen accent.
        StatusPill(text = pillLabel, color = if (isLive) c.verify else c.brass, true)
        Spacer(Modifier.height(16.dp))
        when (mode) {
            HomeMode.Pending -> ScreenHeader(
                title = "Almost there",
                subtitle = "An admin activates this phone in the console (Security → Devices). Then it can approve on your behalf.",
            )
            HomeMode.Approver -> ScreenHeader(
                title = "This phone approves for you",
                subtitle = "Withdrawals and policy changes that need your approval are signed here with your biometric, by a key that never leaves this device.",
            )
            HomeMode.Signer -> ScreenHeader(
                title = "You're a signing party for your vault",
                subtitle = "Nothing to do now. When a withdrawal needs you, this phone wakes and you decide with your biometric.",
            )
        }
        // The note appears only when non-null. An empty string still adds the spacer and an empty
        // text line.
        statusNote?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, style = OptitorType.checkSub, color = c.ink3)
        }
        Spacer(Modifier.height(24.dp))

        // The card has a verify accent when live and no accent when pending.
        OptiCard(accent = if (isLive) c.verify else null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconTile(
                    path = if (mode == HomeMode.Pending) Glyphs.shield else Glyphs.fingerprint,
                    tint = if (isLive) c.verify else c.ink2,
                    background = if (isLive) c.verifyDim else c.surface2,
                )
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    // The suffix is ACTIVE for Approver and Signer and INCOMING for Pending.
                    Text(
                        text = "10-GATE ${if (isLive) "ACTIVE" else "INCOMING"}",
                        style = OptitorType.label,
                        color = c.ink3,
                    )
                    Text(
                        text = when (mode) {
                            HomeMode.Pending -> "Biometric-gated decisions"
                            HomeMode.Approver -> "Ready to approve"
                            HomeMode.Signer -> "Ready to sign"
                        },
                        style = OptitorType.enrollTitle.copy(fontSize = 20.sp, lineHeight = 22.sp),
                        color = c.ink,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Column(Modifier.fillMaxWidth()) {
                val posture = when (mode) {
                    HomeMode.Pending -> "Hardware-isolated key"
                    HomeMode.Approver, HomeMode.Signer -> "Hardware-isolated key"
                }
                // Only this first posture row follows `active`. The three rows below use the
                // default of true, so they are drawn as active even in Pending.
                PostureRow(posture, active = isLive)
                PostureRow("Root / emulator / hooking checks")
                PostureRow("Verified over mTLS")
                PostureRow("Signing routed by whitelist (Gate 5)")
            }
            Spacer(Modifier.height(14.dp))
            HorizontalDivider(color = c.hairline)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("DEVICE ID", style = OptitorType.label, color = c.ink3)
                    // formatShort's result is shown here. Only when formatShort throws does the
                    // raw id appear instead, or a dash if the id is empty.
                    Text(
                        text = deviceIdShort(deviceId),
                        style = OptitorType.monoData,
                        color = c.ink3,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        NavRow(
            label = "Device & security",
            icon = Glyphs.lock,
            onClick = onSecurity,
        )
    }
}

/** Round ghost icon button. */
@Composable
private fun RoundIconButton(path: Path, onClick: () -> Unit) {
    val c = LocalOptitorColors.current
    // Clip comes before background and clickable, so the fill and the touch ripple both stay
    // inside the 40 dp circle.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(c.surface)
            .border(1.dp, c.hairline, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Glyph(path, color = c.ink2, size = 18.dp)
    }
}

/** Rounded square tile holding a tinted glyph. */
@Composable
private fun IconTile(path: Path, tint: Color, background: Color) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(background),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph takes the caller's tint at 22 dp inside a 44 dp rounded tile filled with the
        // caller's background.
        Glyph(path, tint, 22.dp)
    }
}

/** One line of the signing posture: a small check and its label, dimmed when not active. */
@Composable
private fun PostureRow(label: String, active: Boolean = true) {
    val c = LocalOptitorColors.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When inactive, the check is drawn in ink3 and the label in ink2, so a pending posture
        // line reads as dimmed.
        Glyph(Glyphs.checkSmall, if (active) c.verify else c.ink3, 18.dp, 2.2f)
        Spacer(Modifier.width(10.dp))
        Text(label, style = OptitorType.checkSub, color = if (active) c.ink else c.ink2)
    }
}

/** A full-width tappable navigation row used for the drill-in entries. */
@Composable
private fun NavRow(
    label: String,
    icon: Path,
    onClick: () -> Unit,
    danger: Boolean = false,
) {
    val c = LocalOptitorColors.current
    val shape = RoundedCornerShape(18.dp)
    // Clip and background come before clickable, so the ripple follows the 18 dp rounded shape.
    // Padding comes after clickable, so the whole padded row is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.surface)
            .border(1.dp, c.hairline, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `danger` turns both the icon and the label to the reject colour. The reset entry uses
        // this.
        Glyph(icon, color = if (danger) c.reject else c.ink2, size = 20.dp)
        Spacer(Modifier.width(14.dp))
        // The label takes the remaining width through its weight, which pushes the chevron to the
        // trailing edge.
        Text(
            label,
            style = OptitorType.checkMain,
            color = if (danger) c.reject else c.ink,
            fontWeight = FontWeight.W600,
            modifier = Modifier.weight(1f),
        )
        Glyph(Glyphs.chevronRight, color = c.ink3, size = 18.dp)
    }
}

/** Short display form of the device id; falls back to the raw id, or a dash when it is empty. */
private fun deviceIdShort(deviceId: String): String =
    runCatching { com.soldedor.optitor.cosigner.enroll.DeviceId.formatShort(deviceId) }
        .getOrDefault(deviceId.ifEmpty { "—" })

/** Device & security — the app's device id, signing posture, and server URL. */
@Composable
private fun SecurityScreen(
    mode: HomeMode,
    deviceId: String,
    baseUrl: String,
    onReset: () -> Unit,
    onAbout: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalOptitorColors.current
    // The confirmation flag lives only in this view's state. Leaving Security and coming back
    // starts with the dialog closed.
    var confirmingReset by remember { mutableStateOf(false) }

    OptitorScreen(
        modifier = modifier,
        topBar = { OptitorTopBar(title = "Device & security", onBack = onBack) },
    ) {
        // Signing posture for the current mode.
        OptiCard(padding = PaddingValues(horizontal = 18.dp, vertical = 4.dp)) {
            NavRow("Signing posture", Glyphs.shield, onClick = {}, danger = false)
            Column(Modifier.fillMaxWidth()) {
                // The Security view names the key differently by mode and dims it while pending.
                // HomeRoot always shows the isolated-key label.
                PostureRow(
                    if (mode == HomeMode.Pending) "Hardware-bound key" else "Hardware-isolated key",
                    active = mode != HomeMode.Pending,
                )
                PostureRow("Root / emulator / hooking checks")
                PostureRow("Verified over mTLS")
                PostureRow("Signing routed by whitelist (Gate 5)")
            }
        }
        Spacer(Modifier.height(20.dp))
        SectionLabel("Device ID")
        OptiCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text = deviceIdShort(deviceId),
                        style = OptitorType.monoData,
                        color = c.ink,
                    )
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        SectionLabel("Server")
        // The server URL is drawn by calling invoke on a SecurityScreenBaseUrlText built from the
        // colours and baseUrl, with that object as the receiver.
        OptiCard { with(SecurityScreenBaseUrlText(c, baseUrl)) { invoke() } }
        Spacer(Modifier.height(20.dp))
        NavRow("About", Glyphs.info, onClick = onAbout)
        Spacer(Modifier.height(12.dp))
        // Tapping this row only opens the confirmation dialog. Nothing is reset until the dialog's
        // confirm button is pressed.
        NavRow(
            label = "Reset this device",
            icon = Glyphs.alert,
            onClick = { confirmingReset = true },
            danger = true,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "Removes this phone's pairing from the app. You'll pair again, and an admin should revoke the old device.",
            style = OptitorType.checkSub,
            color = c.ink3,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
    }

    if (confirmingReset) {
        // The dialog is declared after the screen content and is shown only while the flag is set.
        // Confirm clears the flag first and then calls onReset. Cancel, tapping outside or
        // pressing back only clear the flag, so onReset is never called on those paths.
        AlertDialog(
            onDismissRequest = { confirmingReset = false },
            confirmButton = {
                TextButton(onClick = { confirmingReset = false; onReset() }) {
                    with(SecurityScreenResetButtonText(c)) { invoke() }
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmingReset = false }) {
                    with(SecurityScreenCancelButtonText(c)) { invoke() }
                }
            },
            title = {
                Text(
                    "Reset this device?",
                    style = OptitorType.enrollTitle.copy(fontSize = 20.sp),
                    color = c.ink,
                )
            },
            text = {
                Text(
                    "This phone stops approving until you pair it again. This can't be undone from the phone.",
                    style = OptitorType.enrollSubtitle,
                    color = c.ink2,
                )
            },
            containerColor = c.surface,
            shape = RoundedCornerShape(24.dp),
        )
    }
}

@Composable
private fun SectionLabel(text: String) {
    // Kotlin's uppercase() does not depend on the device locale, so "Device ID" always renders as
    // "DEVICE ID".
    val c = LocalOptitorColors.current
    Text(
        text = text.uppercase(),
        style = OptitorType.label,
        color = c.ink3,
        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
    )
}

/** About — app version and support/privacy links. */
@Composable
private fun AboutScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val c = LocalOptitorColors.current
    // The version string is computed once per placement of this view by appVersion and falls back
    // to a dash.
    val version = appVersion()
    OptitorScreen(
        modifier = modifier,
        topBar = { OptitorTopBar(title = "About", onBack = onBack) },
    ) {
        OptiCard(padding = PaddingValues(horizontal = 18.dp, vertical = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Version", style = OptitorType.checkMain, color = c.ink2)
                Spacer(Modifier.weight(1f))
                Text(version, style = OptitorType.monoData, color = c.ink)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "Approves policy changes and withdrawals with a key held on this phone.",
            style = OptitorType.checkSub,
            color = c.ink3,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        Spacer(Modifier.height(18.dp))
        // The URI handler is read here during composition because a CompositionLocal cannot be
        // read inside the click lambdas that use it.
        val uriHandler = LocalUriHandler.current
        // Both link rows open a fixed URI through the platform URI handler and use non-danger
        // styling.
        NavRow(
            "Privacy policy",
            Glyphs.document,
            onClick = { uriHandler.openUri("https://vendor.example/privacy") },
            danger = false,
        )
        Spacer(Modifier.height(10.dp))
        NavRow(
            "Support",
            Glyphs.info,
            onClick = { uriHandler.openUri("https://vendor.example/support") },
            danger = false,
        )
    }
}

/** Version name + versionCode, e.g. `0.1.0 (1)`. */
@Composable
private fun appVersion(): String {
    val context = LocalContext.current
    // `remember` without keys means the package manager is queried once while this view stays in
    // the composition, not on every recomposition.
    return remember {
        // Any exception from the package lookup yields a plain dash. A null versionName still
        // yields a string, for example "— (1)" for version code 1.
        runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            "${info.versionName ?: "—"} (${info.longVersionCode})"
        }.getOrDefault("—")
    }
}

/**
 * The previews render the Approver and Pending home views with a sample device id and server URL.
 * Reset is a no-op, and every other callback uses its default.
 */
@Preview
@Composable private fun HomePreviewApprover() =
    OptitorTheme(true) { CoSignerHomeScreen(HomeMode.Approver, "DEVICE-ID-c0596b70f3103d9a", "https://quorum.vendor.example:8443", onReset = {}) }

@Preview
@Composable private fun HomePreviewPending() =
    OptitorTheme(true) { CoSignerHomeScreen(HomeMode.Pending, "DEVICE-ID-c0596b70f3103d9a", "https://quorum.vendor.example:8443", onReset = {}) }
