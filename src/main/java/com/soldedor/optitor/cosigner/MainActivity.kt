/*
 * MainActivity picks one UI root at startup, based on stored enrollment state and the launching
 * intent. An approval notification on an enrolled device opens an approval screen. A signing wake
 * on a device that holds a share opens the signing screen. Anything else goes to the enrollment
 * and home flow. The host composables build their stores, HTTP clients and view-model factories
 * inline, and those that call protected endpoints first mint a device session token through
 * `mint`. Status checks write to Compose `MutableState`s handed to companion helpers, which can
 * wipe the enrollment with `resetDevice`. `recreate()` rebuilds the activity from scratch after
 * enrollment, a reset, revocation or a new notification intent.
 */
package com.soldedor.optitor.cosigner

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.soldedor.optitor.cosigner.approval.ApprovalViewModel
import com.soldedor.optitor.cosigner.approval.PolicyApprovalViewModel
import com.soldedor.optitor.cosigner.approval.WithdrawalQueueViewModel
import com.soldedor.optitor.cosigner.attestation.Attestor
import com.soldedor.optitor.cosigner.attestation.StubAttestor
import com.soldedor.optitor.cosigner.attestation.StubIntegrityAssertionProvider
import com.soldedor.optitor.cosigner.auth.AccessTokenStore
import com.soldedor.optitor.cosigner.auth.DeviceSessionClient
import com.soldedor.optitor.cosigner.auth.DeviceSessionMint
import com.soldedor.optitor.cosigner.auth.HttpDeviceSessionClient
import com.soldedor.optitor.cosigner.enroll.DeviceStatus
import com.soldedor.optitor.cosigner.enroll.DeviceStatusClient
import com.soldedor.optitor.cosigner.enroll.DeviceStatusException
import com.soldedor.optitor.cosigner.enroll.EnrollClient
import com.soldedor.optitor.cosigner.enroll.EnrollPhase
import com.soldedor.optitor.cosigner.enroll.EnrollViewModel
import com.soldedor.optitor.cosigner.enroll.EnrollmentScreen
import com.soldedor.optitor.cosigner.enroll.HttpEnrollClient
import com.soldedor.optitor.cosigner.enroll.NonceProvider
import com.soldedor.optitor.cosigner.enroll.ServerNonceProvider
import com.soldedor.optitor.cosigner.enroll.TokenProvider
import com.soldedor.optitor.cosigner.pairing.PairingStore
import com.soldedor.optitor.cosigner.push.ApprovalNotifications
import com.soldedor.optitor.cosigner.push.CosignerMessagingService
import com.soldedor.optitor.cosigner.push.PushTokens
import com.soldedor.optitor.cosigner.push.WakePayload
import com.soldedor.optitor.cosigner.securelement.AndroidApproverKeyStore
import com.soldedor.optitor.cosigner.securelement.AndroidBiometricAvailability
import com.soldedor.optitor.cosigner.securelement.AndroidShareStore
import com.soldedor.optitor.cosigner.securelement.AndroidWrappingKeyStore
import com.soldedor.optitor.cosigner.securelement.ApproverKeyStore
import com.soldedor.optitor.cosigner.securelement.BiometricCryptoAuthorizer
import com.soldedor.optitor.cosigner.securelement.BiometricKeyOpAuthorizer
import com.soldedor.optitor.cosigner.securelement.BiometricSignatureAuthorizer
import com.soldedor.optitor.cosigner.securelement.FileDeviceIdStore
import com.soldedor.optitor.cosigner.securelement.ShareStore
import com.soldedor.optitor.cosigner.securelement.SignatureAuthorizer
import com.soldedor.optitor.cosigner.session.ActivationViewModel
import com.soldedor.optitor.cosigner.session.RelaySignDescriptorSource
import com.soldedor.optitor.cosigner.session.SigningViewModel
import com.soldedor.optitor.cosigner.transport.CosignerSocket
import com.soldedor.optitor.cosigner.ui.ActivationScreen
import com.soldedor.optitor.cosigner.ui.ApprovalScreen
import com.soldedor.optitor.cosigner.ui.CoSignerHomeScreen
import com.soldedor.optitor.cosigner.ui.DemoTour
import com.soldedor.optitor.cosigner.ui.HomeMode
import com.soldedor.optitor.cosigner.ui.PairScreen
import com.soldedor.optitor.cosigner.ui.PolicyApprovalsScreen
import com.soldedor.optitor.cosigner.ui.SigningScreen
import com.soldedor.optitor.cosigner.ui.WithdrawalApprovalsScreen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.soldedor.optitor.cosigner.design.BrassSpinner
import com.soldedor.optitor.cosigner.design.Glyph
import com.soldedor.optitor.cosigner.design.Glyphs
import com.soldedor.optitor.cosigner.design.HeroBadge
import com.soldedor.optitor.cosigner.design.LocalOptitorColors
import com.soldedor.optitor.cosigner.design.OptitorScreen
import com.soldedor.optitor.cosigner.design.PrimaryButton
import com.soldedor.optitor.cosigner.design.ScreenHeader

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

/**
 * Hosts every screen of the app. The activity itself is passed to each biometric authorizer and to
 * `mint`, so those prompts are tied to this activity instance.
 */
class MainActivity : FragmentActivity() {

    /**
     * Checks the intent in a fixed order: approval notification first, then signing wake, then the
     * default path. Each of the first two branches returns, so exactly one `setContent` runs per
     * creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A null id means this device has not finished enrollment, and it disqualifies both the
        // approval and signing branches.
        val deviceId = FileDeviceIdStore(filesDir).load()
        // Falls back to the development backend from resources when no pairing has stored a base
        // URL.
        val baseUrl = PairingStore.baseUrl(this) ?: getString(R.string.dev_backend_base_url)
        // Read once here: a share persisted later in this activity's life is not seen until the
        // next creation.
        val hasShare = AndroidShareStore(filesDir, BiometricCryptoAuthorizer(this)).readPersisted() != null
        val approvalWake = ApprovalNotifications.fromIntent(intent)
        // Both conditions are needed. With a notification but no device id, control falls through
        // to the wake check and then the default path.
        if (approvalWake != null && deviceId != null) {
            // Opened from an approval notification on an enrolled device.
            setContent {
                // Held with `remember` rather than `rememberSaveable`, so a configuration change,
                // which re-runs `onCreate` with the same intent, shows the approval again.
                var handled by remember { mutableStateOf(false) }
                if (handled) {
                    EnrollThemeContent(deviceId, hasShare)
                } else {
                    // `onDone` flips `handled`, which swaps this root for the normal
                    // enrollment/home content without recreating the activity.
                    ApprovalThemeContent(approvalWake, hasShare, deviceId, onDone = { handled = true })
                }
            }
            // Runs alongside the UI in the lifecycle scope, so it is cancelled if the activity is
            // destroyed.
            lifecycleScope.launch { reconcileServerStatus(baseUrl, deviceId) }
            return
        }
        // A signing wake (push, or the debug hook) goes straight to the signing screen when this
        // device holds a share.
        val wake = CosignerMessagingService.fromIntent(intent) ?: debugWakeFromIntent(intent)
        if (wake != null) {
            // Signing needs both an enrolled id and a persisted share. Otherwise the wake is
            // dropped and enrollment content is shown.
            val canSign = deviceId != null && hasShare
            setContent {
                if (canSign) {
                    WakeThemeContent(startApproval = false, deviceId, wake)
                } else {
                    // `hasShare` is passed as false here even if a share exists, because this
                    // branch is reached only when signing isn't possible.
                    EnrollThemeContent(deviceId, hasShare = false)
                }
            }
            // The wake path skips the background status reconciliation that the other two paths
            // start.
            return
        }
        setContent { EnrollThemeContent(deviceId, hasShare) }
        // Reconciliation is only meaningful for an enrolled device, so an unenrolled start makes
        // no status call.
        if (deviceId != null) lifecycleScope.launch { reconcileServerStatus(baseUrl, deviceId) }
    }

    /**
     * Only approval-notification or push-wake intents trigger a rebuild; any other new intent
     * leaves the current UI as it is.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Rebuild the UI for a notification or wake delivered while the app is already running.
        if (
            ApprovalNotifications.fromIntent(intent) != null ||
            CosignerMessagingService.fromIntent(intent) != null
        ) {
            // Must come before `recreate()`, because the recreated `onCreate` reads `intent` and
            // would otherwise still see the old one.
            setIntent(intent)
            recreate()
        }
    }

    /**
     * The enrolled device's home. `signerMode` starts the mode at `Signer`; otherwise it starts at
     * `Pending` until a status check reports the device active.
     */
    @Composable
    internal fun HomeHost(
        deviceId: String,
        // Whether a co-signer share is already persisted on this device at startup.
        signerMode: Boolean,
        openPolicyApprovals: Boolean = false,
    ) {
        // Re-read on every recomposition, so a pairing change is picked up without restarting the
        // host.
        val baseUrl = PairingStore.baseUrl(this) ?: getString(R.string.dev_backend_base_url)
        // Remembered so the activation back handler checks the same store instance each time.
        val store = remember {
            AndroidShareStore(filesDir, BiometricCryptoAuthorizer(this))
        }
        // Kept as a raw `MutableState` so the companion refresh helpers can write the mode
        // directly. The `mode` delegate below reads and writes this same state.
        val modeState = remember { mutableStateOf<HomeMode?>(if (signerMode) HomeMode.Signer else HomeMode.Pending) }
        var mode by modeState
        // `checking`, `statusNote` and `activating` are also raw states, so helpers outside this
        // function can update them.
        val checking = remember { mutableStateOf(false) }
        val statusNote = remember { mutableStateOf<String?>(null) }
        val activating = remember { mutableStateOf(false) }
        var policyApprovalsOpen by remember { mutableStateOf(openPolicyApprovals) }
        var withdrawalApprovalsOpen by remember { mutableStateOf(false) }
        val homeScope = rememberCoroutineScope()
        // The permission result is ignored. Token registration below runs whether or not the user
        // grants notifications.
        val notificationPermission = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { }

        // Once the device is no longer pending, ask for notification permission (API 33+) and
        // register the push token with the backend.
        LaunchedEffect(mode) {
            // Keyed on `mode`, so the effect re-runs on each change. For example, a `Pending` →
            // `Approver` transition from a status check triggers the permission request and push
            // registration at that moment.
            if (mode == HomeMode.Pending) return@LaunchedEffect
            // `TIRAMISU` is API 33, the first level where `POST_NOTIFICATIONS` is a runtime
            // permission. Older versions skip the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !ApprovalNotifications.permitted(this@MainActivity)
            ) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            ApprovalNotifications.ensureChannel(this@MainActivity)
            PushTokens.registerIfPossible(this@MainActivity, deviceId)
        }

        // A silent check on entry; its failures are only shown when the user asks via onCheckStatus.
        LaunchedEffect(Unit) {
            // Keyed on `Unit`, so it runs once each time `HomeHost` enters composition, including
            // after returning from a sub-screen.
            homeHostPendingRefresh(modeState, baseUrl, deviceId, this@MainActivity, checking, statusNote)
        }

        // The sub-screens are exclusive, with precedence policy approvals, then withdrawals, then
        // activation, then the home screen.
        if (policyApprovalsOpen) {
            PolicyApprovalsHost(deviceId, baseUrl, onBack = { policyApprovalsOpen = false })
        } else if (withdrawalApprovalsOpen) {
            WithdrawalApprovalsHost(deviceId, baseUrl, onBack = { withdrawalApprovalsOpen = false })
        } else if (activating.value) {
            // Leaving activation early upgrades the mode to `Signer` only if a share was persisted
            // meanwhile. Otherwise the mode stays as it was and the home screen returns.
            BackHandler {
                if (store.readPersisted() != null) mode = HomeMode.Signer
                activating.value = false
            }
            // `viewModel()` uses the factory only when it first creates the instance. Later
            // recompositions get the existing view model, even though fresh dependencies are built
            // each time.
            val activationVm = activationViewModel(deviceId, baseUrl)
            val activationUi = activationVm.state.collectAsState()
            // Boot the MPC ceremony when the activation screen opens.
            LaunchedEffect(Unit) { homeHostActivationStart(activationVm) }
            // Flip to the signer view once activation completes.
            LaunchedEffect(activationUi.value.phase) {
                homeHostActivatedMode(activationUi, modeState, activating)
            }
            ActivationScreen(activationUi.value)
        } else {
            // `mode` is never null from this host's own writes. The `?: HomeMode.Pending` fallback
            // covers the nullable type.
            CoSignerHomeScreen(
                mode = mode ?: HomeMode.Pending,
                deviceId = deviceId,
                baseUrl = baseUrl,
                checking = checking.value,
                statusNote = statusNote.value,
                onReset = {
                    resetDevice()
                    recreate()
                },
                onCheckStatus = {
                    homeScope.launch {
                        // Launched in the composition's scope, so a check in flight is cancelled
                        // if `HomeHost` leaves composition.
                        homeHostForcedRefresh(baseUrl, deviceId, this@MainActivity, checking, statusNote, modeState)
                    }
                },
                onOpenPolicies = { policyApprovalsOpen = true },
                onOpenWithdrawals = { withdrawalApprovalsOpen = true },
                onActivate = if (resources.getBoolean(R.bool.mpc_activation_entry)) {
                    {
                        activating.value = true
                    }
                } else {
                    null
                },
            )
        }
    }

    /**
     * Gates policy approvals behind a device session token. Without one it mints first, showing a
     * progress or error screen, and only then builds the view model.
     */
    @Composable
    private fun PolicyApprovalsHost(deviceId: String, baseUrl: String, onBack: () -> Unit) {
        val tokens = remember { AccessTokenStore(applicationContext) }
        // A stored token skips minting here; the view model gets `onUnauthorized` for when a fresh
        // one is needed.
        val authorized = remember { mutableStateOf(tokens.hasToken()) }
        val authError = remember { mutableStateOf<String?>(null) }
        // Bumped by "Try again"; as the effect's key, it restarts the mint attempt.
        var attempt by remember { mutableStateOf(0) }
        // Registered before the authorization gate, so back leaves this host both while minting
        // and after.
        BackHandler(onBack = onBack)

        if (!authorized.value) {
            // Keyed on `attempt`. The first composition mints once, and each retry (attempt 0 → 1
            // → 2…) launches a fresh mint.
            LaunchedEffect(attempt) {
                runPolicyApprovalsLaunch(authError, deviceId, this@MainActivity, baseUrl, tokens, authorized)
            }
            DeviceAuthorizingScreen(authError.value, { attempt++ })
            // Returning early keeps the view model from being created until `authorized` turns
            // true.
            return
        }

        val factory = PolicyApprovalsViewModelFactory(baseUrl, this, tokens, deviceId, authError)
        // Keyed per device id, so a different enrolled device would not reuse this device's
        // approval state.
        val approvalVm: PolicyApprovalViewModel = viewModel(key = "policies-$deviceId", factory = factory)
        val approvalUi by approvalVm.state.collectAsState()
        LaunchedEffect(Unit) {
            loadPolicyApprovals(approvalVm)
        }
        PolicyApprovalsScreen(
            state = approvalUi,
            onBack = onBack,
            onRefresh = { approvalVm.load() },
            onApprove = { review -> approvalVm.approve(review) },
            onAcknowledge = { approvalVm.acknowledge() },
        )
    }

    /**
     * The same token gate as policy approvals, plus a detail view for one selected withdrawal.
     * Back handlers are registered per branch, so exactly one is active at a time.
     */
    @Composable
    private fun WithdrawalApprovalsHost(deviceId: String, baseUrl: String, onBack: () -> Unit) {
        val tokens = remember { AccessTokenStore(applicationContext) }
        val authorized = remember { mutableStateOf(tokens.hasToken()) }
        val authError = remember { mutableStateOf<String?>(null) }
        var attempt by remember { mutableStateOf(0) }
        // A non-null value means a single withdrawal is open instead of the queue.
        var selectedId by remember { mutableStateOf<String?>(null) }

        if (!authorized.value) {
            BackHandler(onBack = onBack)
            LaunchedEffect(attempt) {
                withdrawalMintLaunch(authError, deviceId, this@MainActivity, baseUrl, tokens, authorized)
            }
            DeviceAuthorizingScreen(authError.value, { attempt++ })
            return
        }

        val factory = WithdrawalApprovalsHostFactory(baseUrl, tokens, deviceId, this, authError)
        val queueVm: WithdrawalQueueViewModel = viewModel(key = "withdrawals-$deviceId", factory = factory)
        val queueUi by queueVm.state.collectAsState()

        // Copied to a local `val` because a delegated property cannot be smart-cast to non-null.
        val selected = selectedId
        if (selected != null) {
            // Leaving a single withdrawal returns to the queue and reloads it.
            val closeApproval: () -> Unit = {
                selectedId = null
                queueVm.load()
            }
            BackHandler(onBack = closeApproval)
            // `ApprovalHost` reads the same token store, so the token minted here usually
            // satisfies its gate without a second mint.
            ApprovalHost(deviceId, selected, closeApproval)
            return
        }

        BackHandler(onBack = onBack)
        // This effect leaves composition while a withdrawal is open and runs again when the queue
        // returns. That load happens alongside the explicit reload in `closeApproval`.
        LaunchedEffect(Unit) {
            loadWithdrawalQueue(queueVm)
        }
        WithdrawalApprovalsScreen(
            state = queueUi,
            onBack = onBack,
            onRefresh = { queueVm.load() },
            onOpen = { withdrawal -> selectedId = withdrawal.id },
        )
    }

    /**
     * Builds the activation dependencies: approver keys, share store, wrapping keys, biometric
     * authorizers and an authenticated relay socket.
     */
    @Composable
    private fun activationViewModel(deviceId: String, baseUrl: String): ActivationViewModel {
        val approverKeys = AndroidApproverKeyStore()
        val shareStore = AndroidShareStore(filesDir, BiometricCryptoAuthorizer(this))
        val wrappingKeys = AndroidWrappingKeyStore()
        val keyOpAuthorizer = BiometricKeyOpAuthorizer(this)
        val signatureAuthorizer = BiometricSignatureAuthorizer(this)
        val http = OkHttpClient()
        // The socket authenticates with a nonce signed by the approver key through the biometric
        // signature authorizer.
        val socket = CosignerSocket(baseUrl, http, deviceId, activationNonceSigner(approverKeys, signatureAuthorizer))
        // Keyed on the socket instance, so the connector is rebuilt whenever a new socket object
        // is built.
        val connector = remember(socket) { SocketTransportConnector(socket) }
        val factory = ActivationViewModelFactory(
            wrappingKeys,
            shareStore,
            connector,
            keyOpAuthorizer,
            deviceId,
            approverKeys,
            baseUrl,
        )
        // No key is given, so there is one `ActivationViewModel` per view-model store owner —
        // here, the activity.
        return viewModel(factory = factory)
    }

    /**
     * Shows one approval by id behind the token gate. `onDone` is optional and is forwarded to the
     * approval screen.
     */
    @Composable
    internal fun ApprovalHost(deviceId: String, approvalId: String, onDone: (() -> Unit)? = null) {
        val baseUrl = PairingStore.baseUrl(this) ?: getString(R.string.dev_backend_base_url)
        val tokens = remember { AccessTokenStore(applicationContext) }
        val authorized = remember { mutableStateOf(tokens.hasToken()) }
        val authError = remember { mutableStateOf<String?>(null) }
        var attempt by remember { mutableStateOf(0) }

        if (!authorized.value) {
            // Keyed on both the approval id and the retry count, so opening a different approval
            // or pressing retry starts a fresh mint.
            LaunchedEffect(approvalId, attempt) {
                approvalHostMint(deviceId, this@MainActivity, baseUrl, tokens, authError, authorized)
            }
            DeviceAuthorizingScreen(authError.value, { attempt++ })
            return
        }

        // Created only after authorization, so its requests can rely on a stored token.
        val approvalVm = approvalViewModel(approvalId, baseUrl, deviceId, tokens)
        val approvalUi by approvalVm.state.collectAsState()
        // Reloads only when the approval id changes, not on every recomposition.
        LaunchedEffect(approvalId) {
            approvalHostLoad(approvalVm)
        }
        ApprovalScreen(
            state = approvalUi,
            onApprove = { approvalVm.approve() },
            onReject = { approvalVm.reject() },
            onRetry = { approvalVm.backToReady() },
            onDone = onDone,
        )
    }

    /**
     * Wires the approval view model with the approver key, biometric signing, an integrity
     * assertion provider and the token store.
     */
    @Composable
    private fun approvalViewModel(
        approvalId: String,
        baseUrl: String,
        deviceId: String,
        tokens: AccessTokenStore,
    ): ApprovalViewModel {
        val approverKeys = AndroidApproverKeyStore()
        val signatureAuthorizer = BiometricSignatureAuthorizer(this)
        val integrity = StubIntegrityAssertionProvider()
        val factory = ApprovalViewModelFactory(
            approvalId,
            baseUrl,
            deviceId,
            approverKeys,
            signatureAuthorizer,
            integrity,
            tokens,
        )
        // Keyed by approval id, so each approval gets its own instance; reopening the same id
        // reuses it for the owner's lifetime.
        return viewModel(key = "approval-$approvalId", factory = factory)
    }

    /** Forgets this device's enrollment: id, share, pairing and session token. */
    internal fun resetDevice() {
        FileDeviceIdStore(filesDir).clear()
        AndroidShareStore(filesDir, BiometricCryptoAuthorizer(this)).clearPersisted()
        PairingStore.reset(this)
        AccessTokenStore(applicationContext).clear()
    }

    /**
     * Chooses between pairing (scan or demo) and enrollment. Each successful scan forces a full
     * reset of the content below.
     */
    @Composable
    internal fun EnrollmentHost() {
        var pairings by remember { mutableStateOf(0) }
        // A successfully applied pairing QR bumps the counter, which re-keys the content below.
        val scanPairingCode: () -> Unit = {
            GmsBarcodeScanning.getClient(this).startScan().addOnSuccessListener { barcode ->
                val raw = barcode.rawValue
                // Both a raw value and a successful `PairingStore.apply` are required. A scan
                // without either leaves the counter, and so the UI, unchanged.
                if (raw != null && PairingStore.apply(this, raw) != null) {
                    pairings++
                }
            }
        }
        // A new key discards all remembered state inside, including `touring` and everything
        // remembered in `EnrollmentHostBody`.
        key(pairings) {
            // Treated as unpaired only when there is neither a paired user nor a token. Either one
            // alone is enough to proceed to enrollment.
            if (PairingStore.pairedUser == null && PairingStore.token() == null) {
                // Saveable, so the demo tour survives configuration changes within the same
                // pairing count.
                var touring by rememberSaveable { mutableStateOf(false) }
                if (touring) {
                    DemoTour { touring = false }
                } else {
                    PairScreen(onScan = scanPairingCode, onDemo = { touring = true })
                }
            } else {
                EnrollmentHostBody(pairings, scanPairingCode)
            }
        }
    }

    @Composable
    private fun EnrollmentHostBody(attempt: Int, onScan: () -> Unit) {
        val baseUrl = PairingStore.baseUrl(this) ?: getString(R.string.dev_backend_base_url)
        val approverKeys: ApproverKeyStore = AndroidApproverKeyStore()
        val cryptoAuthorizer = BiometricCryptoAuthorizer(this)
        val shareStore: ShareStore = AndroidShareStore(filesDir, cryptoAuthorizer)
        val attestor: Attestor = StubAttestor()
        // The lambda reads the pairing token on each `bearerToken()` call, so a newly applied
        // pairing is seen without rebuilding the provider.
        val tokens: TokenProvider = tokenProvider { PairingStore.token() }
        val nonces: NonceProvider = ServerNonceProvider(baseUrl, tokens)
        val enrollClient: EnrollClient = HttpEnrollClient(baseUrl, tokens)
        val biometrics = AndroidBiometricAvailability(this)
        val deviceIds = FileDeviceIdStore(filesDir)
        val factory = EnrollViewModelFactory(
            biometrics,
            approverKeys,
            attestor,
            shareStore,
            nonces,
            enrollClient,
            deviceIds,
        )
        // Keyed by pairing count. After one rescan the key is `enroll-1`, a separate instance from
        // `enroll-0`, so enrollment starts over rather than resuming the old state.
        val enrollVm: EnrollViewModel = viewModel(key = "enroll-$attempt", factory = factory)
        val enrollUi by enrollVm.state.collectAsState()
        LaunchedEffect(Unit) {
            enrollmentStart(enrollVm)
        }
        // After a successful enrollment, pause briefly on the result, then restart into the home view.
        LaunchedEffect(enrollUi.phase) {
            if (enrollUi.phase == EnrollPhase.Enrolled) {
                // Waits 1400 ms so the enrolled result stays visible before the activity restarts.
                delay(1400L)
                // Restarting makes `onCreate` re-read the now-stored device id and share and
                // choose the home content.
                recreate()
            }
        }
        EnrollmentScreen(
            state = enrollUi,
            onRetry = { enrollVm.startEnrollment() },
            onRescan = onScan,
        )
    }

    @Composable
    internal fun SigningHost(payload: WakePayload) {
        val baseUrl = PairingStore.baseUrl(this) ?: getString(R.string.dev_backend_base_url)
        val approverKeys: ApproverKeyStore = AndroidApproverKeyStore()
        val shareStore = AndroidShareStore(filesDir, BiometricCryptoAuthorizer(this))
        val deviceId = FileDeviceIdStore(filesDir).load() ?: ""
        val http = OkHttpClient()
        val signatureAuthorizer = BiometricSignatureAuthorizer(this)
        val socket = CosignerSocket(baseUrl, http, deviceId, { nonce ->
            signSocketAuthNonce(nonce, approverKeys, signatureAuthorizer)
        })
        // The descriptor source opens the socket; the connector then reuses the transport it holds.
        val descriptorSource = RelaySignDescriptorSource({ connectSocket(socket) })
        // The connector receives the same socket instance the descriptor source connects.
        val connector = remember(descriptorSource, socket) { SigningTransportConnector(descriptorSource, socket) }
        val factory = SigningViewModelFactory(shareStore, connector, descriptorSource)
        // No key is given, so one `SigningViewModel` serves the activity. A new payload is handed
        // to it by the effect below.
        val signingVm: SigningViewModel = viewModel(factory = factory)
        val signingUi by signingVm.state.collectAsState()
        // Keyed on the session id, so recomposition does not redeliver the same wake, but a
        // different session id does.
        LaunchedEffect(payload.sessionId) {
            deliverSigningWake(signingVm, payload)
        }
        SigningScreen(signingUi)
    }

    private fun debugWakeFromIntent(intent: Intent): WakePayload? = null

    /**
     * Helpers that take `MutableState`s rather than reading composable locals, so they can run
     * inside launched coroutines.
     */
    companion object {
        /** Asks the server for this device's status; `force` reports outcomes the user asked for. */
        internal suspend fun refreshHomeStatus(
            baseUrl: String,
            deviceId: String,
            activity: MainActivity,
            checking: MutableState<Boolean>,
            statusNote: MutableState<String?>,
            mode: MutableState<HomeMode?>,
            force: Boolean,
        ) {
            checking.value = true
            statusNote.value = null
            try {
                // Any status other than `ACTIVE` or `REVOKED` takes the `else` branch.
                when (DeviceStatusClient(baseUrl).fetchStatus(deviceId)) {
                    DeviceStatus.ACTIVE -> if (mode.value == HomeMode.Pending) mode.value = HomeMode.Approver
                    DeviceStatus.REVOKED -> {
                        activity.resetDevice()
                        activity.recreate()
                    }
                    else -> if (force) statusNote.value = "Still waiting for an admin — checked just now."
                }
            } catch (e: DeviceStatusException) {
                if (e.isNotFound) {
                    activity.resetDevice()
                    activity.recreate()
                } else {
                    // Shown whether or not `force` is set, unlike the generic-failure branch
                    // below.
                    statusNote.value = "Couldn't reach the server. Try again."
                }
            } catch (e: Exception) {
                if (force) statusNote.value = "Couldn't reach the server. Try again."
            } finally {
                // Runs on every exit, including the reset path, so the spinner never stays on.
                checking.value = false
            }
        }

        /** Mints a device session token for the withdrawal queue; see [mint]. */
        internal suspend fun mintWithdrawal(
            deviceId: String,
            activity: MainActivity,
            baseUrl: String,
            tokenStore: AccessTokenStore,
            mintError: MutableState<String?>,
        ): Boolean = mint(deviceId, activity, baseUrl, tokenStore, mintError)
    }
}

/** Mints a device session token; on failure records the reason and returns false. */
internal suspend fun mint(
    deviceId: String,
    activity: MainActivity,
    baseUrl: String,
    tokenStore: AccessTokenStore,
    mintError: MutableState<String?>,
): Boolean = try {
    val keys: ApproverKeyStore = AndroidApproverKeyStore()
    val signer: SignatureAuthorizer = BiometricSignatureAuthorizer(activity)
    val client: DeviceSessionClient = HttpDeviceSessionClient(baseUrl)
    val token = DeviceSessionMint.mint(deviceId, keys, signer, client)
    tokenStore.save(token, "")
    PushTokens.registerIfPossible(activity, deviceId)
    true
} catch (e: Exception) {
    // Falls back to a generic message when the exception has none.
    mintError.value = e.message ?: "Couldn't authorize this device"
    false
}

/**
 * Adapts a lambda that supplies the bearer token onto the [TokenProvider] interface.
 */
private fun tokenProvider(block: () -> String?): TokenProvider = object : TokenProvider {
    override fun bearerToken(): String? = block()
}

@Composable
private fun DeviceAuthorizingScreen(error: String?, onRetry: () -> Unit) {
    val c = LocalOptitorColors.current
    OptitorScreen(
        accent = if (error != null) c.reject else null,
        topBar = if (error != null) ({ PrimaryButton(label = "Try again", onClick = onRetry) }) else null,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(72.dp))
        HeroBadge(
            color = if (error != null) c.reject else c.brass,
            content = {
                if (error == null) BrassSpinner(size = 28.dp)
                else Glyph(Glyphs.alert, c.reject, 30.dp, 2f)
            },
        )
        Spacer(Modifier.height(24.dp))
        ScreenHeader(
            title = if (error == null) "Confirm it's you" else "Couldn't authorize this phone",
            subtitle = if (error == null)
                "Use your fingerprint or face so this phone can sign in with its own key. No password needed."
            else error,
            center = true,
        )
    }
}
