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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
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
import com.soldedor.optitor.cosigner.session.ActivationPhase
import com.soldedor.optitor.cosigner.session.ActivationViewModel
import com.soldedor.optitor.cosigner.session.RelaySignDescriptorSource
import com.soldedor.optitor.cosigner.session.SigningViewModel
import com.soldedor.optitor.cosigner.session.TransportConnector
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

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val deviceId = FileDeviceIdStore(filesDir).load()
        // Computed once per onCreate; a share persisted later reaches the UI only through the home
        // view's own mode changes or a recreate.
        val hasShare = AndroidShareStore(filesDir, BiometricCryptoAuthorizer(this)).readPersisted() != null
        val approvalWake = ApprovalNotifications.fromIntent(intent)
        // An approval notification only takes over the screen on an enrolled device; without a
        // device id the intent falls through to the signing-wake and normal startup checks below.
        if (approvalWake != null && deviceId != null) {
            // Opened from an approval notification on an enrolled device.
            setContent {
                // Flips once the approval screen reports done, swapping in the home view without
                // recreating the activity.
                var handled by remember { mutableStateOf(false) }
                if (handled) {
                    HomeHost(deviceId = deviceId, signerMode = hasShare)
                } else {
                    ApprovalHost(deviceId, approvalWake.approvalId, onDone = { handled = true })
                }
            }
            // The server check still runs on this path, so a revoked or unknown device is wiped
            // even when opened from a notification.
            reconcileServerStatus(deviceId)
            return
        }
        // A signing wake (push, or the debug hook) goes straight to the signing screen when this
        // device holds a share.
        val wake = CosignerMessagingService.fromIntent(intent) ?: debugWakeFromIntent(intent)
        if (wake != null) {
            // Signing needs both an enrolled id and a persisted share; otherwise the wake is
            // dropped and the normal home or enrollment view is shown.
            val canSign = deviceId != null && hasShare
            setContent {
                if (canSign) {
                    SigningHost(wake)
                } else if (deviceId != null) {
                    HomeHost(deviceId = deviceId, signerMode = false)
                } else {
                    EnrollmentHost()
                }
            }
            return
        }
        setContent {
            if (deviceId == null) {
                EnrollmentHost()
            } else {
                HomeHost(deviceId = deviceId, signerMode = hasShare)
            }
        }
        if (deviceId != null) reconcileServerStatus(deviceId)
    }

    /**
     * Other intents, including the debug hook's, leave the running UI as it is.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Rebuild the UI for a notification or wake delivered while the app is already running.
        if (
            ApprovalNotifications.fromIntent(intent) != null ||
            CosignerMessagingService.fromIntent(intent) != null
        ) {
            // The new intent must replace the stored one before recreate, because onCreate reads
            // `intent` and would otherwise route on the old one.
            setIntent(intent)
            recreate()
        }
    }

    /**
     * Checks this device's status with the server in the background and wipes local enrollment
     * when the server reports it revoked or unknown.
     */
    private fun reconcileServerStatus(deviceId: String) {
        // Falls back to the bundled dev backend when no pairing has stored a base URL.
        val baseUrl = PairingStore.baseUrl(this) ?: getString(R.string.dev_backend_base_url)
        lifecycleScope.launch {
            try {
                val status = DeviceStatusClient(baseUrl).fetchStatus(deviceId)
                // Only "revoked" wipes the device here; any other status leaves local state
                // untouched.
                if (status == "revoked") {
                    resetDevice()
                    // After the wipe, onCreate finds no device id and shows enrollment.
                    recreate()
                }
            } catch (e: DeviceStatusException) {
                if (e.isNotFound) {
                    resetDevice()
                    recreate()
                }
            } catch (e: Exception) {
            }
        }
    }

    @Composable
    private fun HomeHost(
        deviceId: String,
        // Whether a co-signer share is already persisted on this device at startup.
        signerMode: Boolean,
        openPolicyApprovals: Boolean = false,
    ) {
        val baseUrl = PairingStore.baseUrl(this) ?: getString(R.string.dev_backend_base_url)
        val store = remember {
            AndroidShareStore(filesDir, BiometricCryptoAuthorizer(this))
        }
        var mode by remember { mutableStateOf(if (signerMode) HomeMode.Signer else HomeMode.Pending) }
        var working by remember { mutableStateOf(false) }
        var homeError by remember { mutableStateOf<String?>(null) }
        var activating by remember { mutableStateOf(false) }
        var policyApprovalsOpen by remember { mutableStateOf(openPolicyApprovals) }
        var withdrawalApprovalsOpen by remember { mutableStateOf(false) }
        val homeScope = rememberCoroutineScope()
        val notificationPermission = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { }

        // Once the device is no longer pending, ask for notification permission (API 33+) and
        // register the push token with the backend.
        LaunchedEffect(mode) {
            // Pending devices skip this. Because the effect is keyed on mode, it runs again on
            // each later mode change, such as Approver to Signer.
            if (mode == HomeMode.Pending) return@LaunchedEffect
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !ApprovalNotifications.permitted(this@MainActivity)
            ) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            ApprovalNotifications.ensureChannel(this@MainActivity)
            PushTokens.registerIfPossible(this@MainActivity, deviceId)
        }

        // Asks the server for this device's status; `announce` reports outcomes the user asked for.
        suspend fun refreshStatus(announce: Boolean) {
            working = true
            homeError = null
            try {
                // "active" only promotes a Pending device. It never demotes Signer back to
                // Approver.
                when (DeviceStatusClient(baseUrl).fetchStatus(deviceId)) {
                    "active" -> if (mode == HomeMode.Pending) mode = HomeMode.Approver
                    "revoked" -> {
                        resetDevice()
                        recreate()
                    }
                    else -> if (announce) homeError = "Still waiting for an admin — checked just now."
                }
            } catch (e: DeviceStatusException) {
                if (e.isNotFound) {
                    resetDevice()
                    recreate()
                } else {
                    // Unlike the generic catch below, a non-404 status error is shown even on the
                    // silent startup refresh.
                    homeError = "Couldn't reach the server. Try again."
                }
            } catch (e: Exception) {
                if (announce) homeError = "Couldn't reach the server. Try again."
            } finally {
                working = false
            }
        }

        // A silent check on entry; its failures are only shown when the user asks via onRegister.
        LaunchedEffect(Unit) {
            refreshStatus(announce = false)
        }

        if (policyApprovalsOpen) {
            PolicyApprovalsHost(deviceId, baseUrl, onBack = { policyApprovalsOpen = false })
        } else if (withdrawalApprovalsOpen) {
            WithdrawalApprovalsHost(deviceId, baseUrl, onBack = { withdrawalApprovalsOpen = false })
        } else if (activating) {
            BackHandler {
                // Leaving activation early still switches to Signer if a share was already
                // persisted.
                if (store.readPersisted() != null) mode = HomeMode.Signer
                activating = false
            }
            // Unkeyed, so the activity keeps a single ActivationViewModel and reopening activation
            // reuses it.
            val activationVm = activationViewModel(deviceId, baseUrl)
            val activationUi by activationVm.state.collectAsState()
            // Boot the MPC ceremony when the activation screen opens.
            LaunchedEffect(Unit) { activationVm.start() }
            // Flip to the signer view once activation completes.
            LaunchedEffect(activationUi.phase) {
                if (activationUi.phase == ActivationPhase.Active) {
                    mode = HomeMode.Signer
                    activating = false
                }
            }
            ActivationScreen(activationUi)
        } else {
            val currentMode = mode
            CoSignerHomeScreen(
                mode = currentMode,
                serial = deviceId,
                baseUrl = baseUrl,
                working = working,
                error = homeError,
                onReset = {
                    resetDevice()
                    recreate()
                },
                onRegister = {
                    homeScope.launch { refreshStatus(announce = true) }
                },
                onLoadPolicyApprovals = { policyApprovalsOpen = true },
                onLoadWithdrawalApprovals = { withdrawalApprovalsOpen = true },
                onActivate = if (resources.getBoolean(R.bool.mpc_activation_entry)) {
                    {
                        activating = true
                    }
                } else {
                    null
                },
            )
        }
    }

    @Composable
    private fun PolicyApprovalsHost(deviceId: String, baseUrl: String, onBack: () -> Unit) {
        val tokens = remember { AccessTokenStore(applicationContext) }
        // A stored token skips minting here; the view model gets `reauthorize` for when a fresh
        // one is needed.
        var authorized by remember { mutableStateOf(tokens.hasToken()) }
        var authError by remember { mutableStateOf<String?>(null) }
        var attempt by remember { mutableStateOf(0) }
        BackHandler(onBack = onBack)

        // Mints a device session token; on failure records the reason and returns false.
        suspend fun mint(): Boolean = try {
            // Mints the session with the approver key, signing through biometric authorization.
            val keys: ApproverKeyStore = AndroidApproverKeyStore()
            val signer: SignatureAuthorizer = BiometricSignatureAuthorizer(this)
            val client: DeviceSessionClient = HttpDeviceSessionClient(baseUrl)
            val token = DeviceSessionMint.mint(deviceId, keys, signer, client)
            // The token is stored with an empty second value.
            tokens.save(token, "")
            PushTokens.registerIfPossible(this, deviceId)
            true
        } catch (e: Exception) {
            authError = e.message ?: "Couldn't authorize this device"
            false
        }

        if (!authorized) {
            // Keyed on attempt, so each retry tap starts a new mint; `authorized` becomes true
            // only when mint succeeds.
            LaunchedEffect(attempt) {
                authorized = mint()
            }
            DeviceAuthorizingScreen(authError, { attempt++ })
            return
        }

        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PolicyApprovalViewModel(baseUrl, tokens, reauthorize = { mint() }) as T
        }
        // Keyed per device so the view model is not shared with another enrollment.
        val approvalVm: PolicyApprovalViewModel = viewModel(key = "policies-$deviceId", factory = factory)
        val approvalUi by approvalVm.state.collectAsState()
        LaunchedEffect(Unit) {
            approvalVm.load()
        }
        PolicyApprovalsScreen(
            state = approvalUi,
            onBack = onBack,
            onRefresh = { approvalVm.load() },
            onApprove = { review -> approvalVm.approve(review) },
            onResultAcknowledged = { approvalVm.acknowledge() },
        )
    }

    @Composable
    private fun WithdrawalApprovalsHost(deviceId: String, baseUrl: String, onBack: () -> Unit) {
        val tokens = remember { AccessTokenStore(applicationContext) }
        var authorized by remember { mutableStateOf(tokens.hasToken()) }
        var authError by remember { mutableStateOf<String?>(null) }
        var attempt by remember { mutableStateOf(0) }
        var selectedId by remember { mutableStateOf<String?>(null) }

        // Mints a device session token; on failure records the reason and returns false.
        suspend fun mint(): Boolean = try {
            val keys: ApproverKeyStore = AndroidApproverKeyStore()
            val signer: SignatureAuthorizer = BiometricSignatureAuthorizer(this)
            val client: DeviceSessionClient = HttpDeviceSessionClient(baseUrl)
            val token = DeviceSessionMint.mint(deviceId, keys, signer, client)
            tokens.save(token, "")
            PushTokens.registerIfPossible(this, deviceId)
            true
        } catch (e: Exception) {
            authError = e.message ?: "Couldn't authorize this device"
            false
        }

        if (!authorized) {
            // While authorizing, back leaves the screen. Each branch below registers its own
            // handler instead.
            BackHandler(onBack = onBack)
            LaunchedEffect(attempt) {
                authorized = mint()
            }
            DeviceAuthorizingScreen(authError, { attempt++ })
            return
        }

        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                WithdrawalQueueViewModel(baseUrl, tokens, reauthorize = { mint() }) as T
        }
        val queueVm: WithdrawalQueueViewModel = viewModel(key = "withdrawals-$deviceId", factory = factory)
        val queueUi by queueVm.state.collectAsState()

        // A local copy lets the null check smart-cast the delegated state.
        val selected = selectedId
        if (selected != null) {
            // Leaving a single withdrawal returns to the queue and reloads it.
            val closeApproval: () -> Unit = {
                selectedId = null
                queueVm.load()
            }
            // Inside a single withdrawal, back returns to the queue instead of leaving the screen.
            BackHandler(onBack = closeApproval)
            // The approval screen's done action also returns to the queue.
            ApprovalHost(deviceId, selected, closeApproval)
            return
        }

        BackHandler(onBack = onBack)
        LaunchedEffect(Unit) {
            queueVm.load()
        }
        WithdrawalApprovalsScreen(
            state = queueUi,
            onBack = onBack,
            onRefresh = { queueVm.load() },
            onOpen = { withdrawal -> selectedId = withdrawal.id },
        )
    }

    @Composable
    private fun activationViewModel(deviceId: String, baseUrl: String): ActivationViewModel {
        val approverKeys = AndroidApproverKeyStore()
        val shareStore = AndroidShareStore(filesDir, BiometricCryptoAuthorizer(this))
        val wrappingKeys = AndroidWrappingKeyStore()
        val keyOpAuthorizer = BiometricKeyOpAuthorizer(this)
        val signatureAuthorizer = BiometricSignatureAuthorizer(this)
        val http = OkHttpClient()
        // The socket answers server challenges by signing with the approver key, which needs
        // biometric authorization.
        val socket = CosignerSocket(baseUrl, http, deviceId, { challenge ->
            approverKeys.sign(challenge, signatureAuthorizer)
        })
        // The factory runs only when this activity has no ActivationViewModel yet, so the view
        // model keeps the first connector, socket and stores it was built with.
        val connector = remember(socket) {
            object : TransportConnector {
                override suspend fun connect() = socket.connect()
            }
        }
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ActivationViewModel(
                    wrappingKeys,
                    shareStore,
                    connector,
                    keyOpAuthorizer,
                    deviceId,
                    approverKeys,
                    baseUrl,
                ) as T
        }
        return viewModel(factory = factory)
    }

    @Composable
    private fun ApprovalHost(deviceId: String, approvalId: String, onDone: (() -> Unit)? = null) {
        val baseUrl = PairingStore.baseUrl(this) ?: getString(R.string.dev_backend_base_url)
        val tokens = remember { AccessTokenStore(applicationContext) }
        var authorized by remember { mutableStateOf(tokens.hasToken()) }
        var authError by remember { mutableStateOf<String?>(null) }
        var attempt by remember { mutableStateOf(0) }

        if (!authorized) {
            // Reruns for a new approval id or a retry. A failed mint leaves `authorized` false and
            // shows the error.
            LaunchedEffect(approvalId, attempt) {
                // Clears the previous failure so the screen shows progress during the retry.
                authError = null
                try {
                    val keys: ApproverKeyStore = AndroidApproverKeyStore()
                    val signer: SignatureAuthorizer = BiometricSignatureAuthorizer(this@MainActivity)
                    val client: DeviceSessionClient = HttpDeviceSessionClient(baseUrl)
                    val token = DeviceSessionMint.mint(deviceId, keys, signer, client)
                    tokens.save(token, "")
                    authorized = true
                } catch (e: Exception) {
                    authError = e.message ?: "Couldn't authorize this device"
                }
            }
            DeviceAuthorizingScreen(authError, { attempt++ })
            return
        }

        val approvalVm = approvalViewModel(approvalId, baseUrl, deviceId, tokens)
        val approvalUi by approvalVm.state.collectAsState()
        LaunchedEffect(approvalId) {
            approvalVm.load()
        }
        ApprovalScreen(
            state = approvalUi,
            onApprove = { approvalVm.approve() },
            onReject = { approvalVm.reject() },
            onBackToReady = { approvalVm.backToReady() },
            onDone = onDone,
        )
    }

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
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ApprovalViewModel(
                    approvalId,
                    baseUrl,
                    deviceId,
                    approverKeys,
                    signatureAuthorizer,
                    integrity,
                    tokens,
                ) as T
        }
        // One view model per approval id; reopening the same approval returns the existing
        // instance and its state.
        return viewModel(key = "approval-$approvalId", factory = factory)
    }

    /** Forgets this device's enrollment: id, share, pairing and session token. */
    private fun resetDevice() {
        // With the device id gone, the next onCreate starts at enrollment.
        FileDeviceIdStore(filesDir).clear()
        AndroidShareStore(filesDir, BiometricCryptoAuthorizer(this)).clearPersisted()
        PairingStore.reset(this)
        AccessTokenStore(applicationContext).clear()
    }

    @Composable
    private fun EnrollmentHost() {
        var pairings by remember { mutableStateOf(0) }
        // A successfully applied pairing QR bumps the counter, which re-keys the content below.
        val scanPairingCode: () -> Unit = {
            GmsBarcodeScanning.getClient(this).startScan().addOnSuccessListener { barcode ->
                val raw = barcode.rawValue
                // A null raw value or a code PairingStore.apply rejects leaves the counter and
                // screen unchanged.
                if (raw != null && PairingStore.apply(this, raw) != null) {
                    pairings++
                }
            }
        }
        // Re-keying drops all remembered state below, including the tour flag and the enrollment
        // screen's state, after each new pairing.
        key(pairings) {
            // With neither a paired user nor a pairing token, there is nothing to enroll against
            // yet.
            if (PairingStore.pairedUser == null && PairingStore.token() == null) {
                // Saveable, so the tour survives configuration changes, but not a new pairing (see
                // the key above).
                var touring by rememberSaveable { mutableStateOf(false) }
                if (touring) {
                    DemoTour { touring = false }
                } else {
                    PairScreen(onScan = scanPairingCode, onStartTour = { touring = true })
                }
            } else {
                // The pairing count becomes the enrollment view model key, so each new pairing
                // gets a fresh view model instead of the one built for the previous pairing.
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
        val tokens: TokenProvider = tokenProvider { PairingStore.token() }
        val nonces: NonceProvider = ServerNonceProvider(baseUrl, tokens)
        val enrollClient: EnrollClient = HttpEnrollClient(baseUrl, tokens)
        val biometrics = AndroidBiometricAvailability(this)
        val deviceIds = FileDeviceIdStore(filesDir)
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                EnrollViewModel(
                    biometrics,
                    approverKeys,
                    attestor,
                    shareStore,
                    nonces,
                    enrollClient,
                    deviceIds,
                ) as T
        }
        // For example, after two successful scans the key is "enroll-2", and "enroll-0" and
        // "enroll-1" are no longer used.
        val enrollVm: EnrollViewModel = viewModel(key = "enroll-$attempt", factory = factory)
        val enrollUi by enrollVm.state.collectAsState()
        LaunchedEffect(Unit) {
            enrollVm.prepare()
        }
        // After a successful enrollment, pause briefly on the result, then restart into the home view.
        LaunchedEffect(enrollUi.phase) {
            if (enrollUi.phase == EnrollPhase.Enrolled) {
                // Holds the enrolled result on screen for 1.4 s before recreate reroutes to the
                // home view.
                delay(1400L)
                recreate()
            }
        }
        EnrollmentScreen(
            state = enrollUi,
            onEnroll = { enrollVm.startEnrollment() },
            onRescan = onScan,
        )
    }

    @Composable
    private fun SigningHost(payload: WakePayload) {
        // The signing path always uses the bundled backend URL, not the paired one.
        val baseUrl = getString(R.string.dev_backend_base_url)
        val approverKeys: ApproverKeyStore = AndroidApproverKeyStore()
        val shareStore = AndroidShareStore(filesDir, BiometricCryptoAuthorizer(this))
        val deviceId = FileDeviceIdStore(filesDir).load() ?: ""
        val http = OkHttpClient()
        val signatureAuthorizer = BiometricSignatureAuthorizer(this)
        val socket = CosignerSocket(baseUrl, http, deviceId, { challenge ->
            approverKeys.sign(challenge, signatureAuthorizer)
        })
        val descriptorSource = RelaySignDescriptorSource({ socket.nextSignDescriptor() })
        val connector = remember(descriptorSource, socket) {
            object : TransportConnector {
                /**
                 * The socket must be connected before the descriptor source starts pulling sign
                 * descriptors from it.
                 */
                override suspend fun connect() {
                    socket.connect()
                    descriptorSource.start()
                }
            }
        }
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SigningViewModel(shareStore, connector, descriptorSource) as T
        }
        val signingVm: SigningViewModel = viewModel(factory = factory)
        val signingUi by signingVm.state.collectAsState()
        // Keyed on session id, so a recomposition does not redeliver the same wake; a different
        // session does.
        LaunchedEffect(payload.sessionId) {
            signingVm.onWake(payload)
        }
        SigningScreen(signingUi)
    }

    /**
     * Always null here, so signing wakes come only from push intents.
     */
    private fun debugWakeFromIntent(intent: Intent): WakePayload? = null
}
