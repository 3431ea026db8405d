package com.soldedor.optitor.cosigner.session

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.soldedor.optitor.cosigner.recovery.RecoveryKit
import com.soldedor.optitor.cosigner.securelement.Ecies
import com.soldedor.optitor.cosigner.securelement.KeyOpAuthorizer
import com.soldedor.optitor.cosigner.securelement.ShareStore
import com.soldedor.optitor.cosigner.securelement.WrappingKeyStore
import com.soldedor.optitor.cosigner.transport.PumpTransport
import com.soldedor.optitor.cosigner.transport.RelayFrameCodec
import com.soldedor.optitor.cosigner.transport.WireConstants
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Drives co-signer activation: connects to the pump, receives the `session_start`
 * descriptor and the `slot_restore` frame, unseals the wrapping key, runs the
 * refresh session, seals the refreshed share, sends a best-effort
 * `refresh_complete` ack and builds and uploads the encrypted RecoveryKit.
 */
class ActivationViewModel(
    private val wrappingKeyStore: WrappingKeyStore,
    private val shareStore: ShareStore,
    private val sessionFactory: MpcSessionFactory,
    private val connector: TransportConnector,
    private val keyOpAuthorizer: KeyOpAuthorizer,
    private val codec: RelayFrameCodec = RelayFrameCodec(),
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /** Uploads the built RecoveryKit. */
    private val kitUploader: KitUploader = KitUploader.SeamNotWired,
    /** Optional check run before the transport is connected. */
    private val reCheck: (suspend () -> Unit)? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(ActivationUiState())
    val state: StateFlow<ActivationUiState> = _state.asStateFlow()

    fun start() {
        viewModelScope.launch { run() }
    }

    suspend fun run() {
        var transport: PumpTransport? = null
        var session: MpcSession? = null
        try {
            // This replaces the whole state, so fields left over from an earlier run are cleared.
            _state.value = ActivationUiState(phase = ActivationPhase.Connecting)
            reCheck?.invoke()
            transport = connector.connect()
            // Held from the moment it starts, so a failure after the start still closes it below.
            session = adoptAndRefresh(transport) { session = it }
            _state.value = _state.value.copy(phase = ActivationPhase.Activated, message = null)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            Log.w(TAG, "activation failed", t)
            _state.value = _state.value.copy(phase = ActivationPhase.Failed, message = t.message)
        } finally {
            // Runs on success, failure and cancellation. The session is closed before the
            // transport it was using.
            session?.close()
            transport?.close()
        }
    }

    /**
     * One transport collector routes the incoming frames: `session_start` yields
     * the descriptor, the first `slot_restore` adopts the wrapping key and starts
     * the refresh session (handed to [onStarted] as it starts), and every `mpc` frame is
     * delivered to that session once it is ready. The caller then drains the session's outbound
     * messages via [MpcSession.nextOutbound], takes its result and handles it.
     */
    private suspend fun adoptAndRefresh(
        transport: PumpTransport,
        onStarted: (MpcSession) -> Unit,
    ): MpcSession = coroutineScope {
        val descriptorReady = CompletableDeferred<ActivationDescriptor>()
        val sessionReady = CompletableDeferred<MpcSession>()
        var acked = false
        // mpc frames that arrive before the session is ready are held here, in order, and
        // delivered once it is.
        val early = mutableListOf<ByteArray>()
        fun deliverMpc(session: MpcSession, raw: ByteArray) {
            val frame = try {
                codec.decode(raw)
            } catch (e: Exception) {
                Log.w(TAG, "drop malformed refresh frame", e)
                null
            } ?: return
            try {
                session.deliver(frame)
            } catch (t: Throwable) {
                // A rejected delivery is only logged and does not end the collector.
                Log.w(TAG, "deliver rejected", t)
            }
        }
        val inbound = launch(io) {
            transport.incoming().collect { raw ->
                when (codec.frameType(raw)) {
                    null -> Unit
                    WireConstants.FRAME_TYPE_SESSION_START -> if (!descriptorReady.isCompleted) {
                        try {
                            descriptorReady.complete(parseSessionStart(raw))
                        } catch (t: Throwable) {
                            // Fail the pending wait too before rethrowing.
                            descriptorReady.completeExceptionally(t)
                            // Rethrowing fails the collector child, which cancels this
                            // coroutineScope and with it the waits below.
                            throw t
                        }
                    }
                    WireConstants.FRAME_TYPE_SLOT_RESTORE -> if (!acked) {
                        // This is set before adopt runs, so any later slot_restore is ignored even
                        // if this adoption fails.
                        acked = true
                        try {
                            sessionReady.complete(adopt(descriptorReady.await(), raw, transport, onStarted))
                        } catch (t: Throwable) {
                            sessionReady.completeExceptionally(t)
                            throw t
                        }
                        early.forEach { deliverMpc(sessionReady.await(), it) }
                        early.clear()
                    }
                    // The collector does not wait for the session here: it is the one that starts
                    // it, on the slot_restore that may still be behind this frame.
                    WireConstants.FRAME_TYPE_MPC -> if (sessionReady.isCompleted) {
                        deliverMpc(sessionReady.await(), raw)
                    } else {
                        early += raw
                    }
                    else -> Unit
                }
            }
            // The stream ended: the relay closed the socket, so the waits still open fail.
            IllegalStateException("activation: the relay closed the connection").let {
                descriptorReady.completeExceptionally(it)
                sessionReady.completeExceptionally(it)
            }
        }
        val descriptor = descriptorReady.await()
        val session = sessionReady.await()
        _state.value = _state.value.copy(phase = ActivationPhase.Refreshing)
        // Send the session's outbound messages until it has none left, then take its result.
        val resultBytes = withContext(io) {
            while (true) {
                // A null from nextOutbound ends the loop. Each message is encoded and sent in the
                // order the session yields it.
                transport.send(codec.encode(session.nextOutbound() ?: break))
            }
            session.result()
        }
        // The collector would otherwise keep coroutineScope from returning for as long as
        // incoming() stays open, so it is cancelled once the result is in hand.
        inbound.cancel()
        handleRefreshResult(descriptor, resultBytes, transport)
        session
    }

    /**
     * Parses the `session_start` frame into an [ActivationDescriptor]. Only
     * descriptor version 1 is accepted.
     */
    private fun parseSessionStart(frameJson: ByteArray): ActivationDescriptor {
        val frame = codec.decodeSessionStart(frameJson)
            ?: error("activation: frame is not a session_start")
        val payload = DescriptorJson.decodeFromString(
            SessionStartPayload.serializer(),
            String(Base64.getDecoder().decode(frame.payload), Charsets.UTF_8),
        )
        // Any other version, including a missing one decoded as a different number, ends
        // activation.
        require(payload.v == 1) { "activation: session_start descriptor v=${payload.v}, want 1" }
        val refreshStart = Base64.getDecoder().decode(payload.refreshStartSessionJson)
        // An empty refresh start blob is rejected here rather than inside the session factory.
        require(refreshStart.isNotEmpty()) { "activation: session_start carries no refresh startSessionJSON" }
        val descriptor = ActivationDescriptor(
            refreshStartSessionJson = refreshStart,
            slotPartyId = payload.slotPartyId,
            pinnedRecoveryKeyFp = payload.recoveryKeyFp,
            recoveryPublicKeySpkiB64 = payload.recoveryPublicKeySpkiB64,
            mpcKeyId = payload.mpcKeyId,
            signerNodeId = payload.signerNodeId,
            threshold = payload.threshold,
            parties = payload.parties,
            newEpoch = payload.newEpoch,
        )
        _state.value = _state.value.copy(
            slotPartyId = descriptor.slotPartyId,
            recoveryKeyFp = descriptor.pinnedRecoveryKeyFp,
        )
        return descriptor
    }

    // Unseals the wrapping key from the slot_restore frame, starts the refresh
    // session with it, seals it and acks the restore. The unsealed bytes are
    // wiped once this is done, whether it succeeds or fails.
    private suspend fun adopt(
        descriptor: ActivationDescriptor,
        frameJson: ByteArray,
        transport: PumpTransport,
        onStarted: (MpcSession) -> Unit,
    ): MpcSession {
        _state.value = _state.value.copy(phase = ActivationPhase.Adopting)
        val frame = codec.decodeSlotRestore(frameJson)
            ?: error("activation: frame is not a slot_restore")
        _state.value = _state.value.copy(sessionId = frame.sessionId)
        // The envelope's aad binds the key id, the sender and the epoch.
        val aad = Ecies.aad(frame.keyId, frame.from, frame.epoch)
        val envelope = Ecies.parseEnvelope(frame.payload)
        // Unsealing goes through keyOpAuthorizer. It throws instead of returning a key when the
        // envelope or the aad does not match.
        val wrappingKey = wrappingKeyStore.unseal(envelope, aad, keyOpAuthorizer)
        try {
            // The session is started before the key is sealed. If start throws, nothing is sealed
            // and no ack is sent.
            val session = sessionFactory.start(wrappingKey, descriptor.refreshStartSessionJson).also(onStarted)
            shareStore.seal(wrappingKey)
            // The ack goes out only after the seal has succeeded.
            transport.send(codec.encodeSlotRestoreAck(frame.sessionId, frame.from))
            return session
        } finally {
            // Wipes the unsealed key on every path, including when unseal succeeded and a later
            // step threw.
            wrappingKey.fill(0)
        }
    }

    /**
     * On the `REFRESH` result: seal the new share first, then send the best-effort
     * `refresh_complete` ack, bounded by a short timeout and with its failure only
     * logged. Then build the encrypted RecoveryKit and hand it to [kitUploader].
     */
    private suspend fun handleRefreshResult(
        descriptor: ActivationDescriptor,
        resultBytes: ByteArray,
        transport: PumpTransport,
    ) {
        val result = ResultJson.decodeFromString(RefreshResult.serializer(), resultBytes.decodeToString())
        // A result with no kind decodes to "" and fails here.
        if (result.kind != "REFRESH") error("activation: expected REFRESH result, got ${result.kind}")
        val newShare = Base64.getDecoder().decode(
            result.share ?: error("activation: REFRESH result has no share"),
        )
        try {
            // Seal the refreshed share first.
            shareStore.seal(newShare)

            // Best-effort ack, bounded to three seconds; failures are only logged.
            try {
                // On timeout this returns null instead of throwing, so a slow ack still moves on
                // to the backup.
                withTimeoutOrNull(3_000L) {
                    transport.send(
                        codec.encodeRefreshCompleteAck(
                            refreshSessionId(descriptor),
                            descriptor.slotPartyId,
                        ),
                    )
                }
            } catch (ce: CancellationException) {
                // Cancellation of this coroutine is rethrown. Only send failures are swallowed.
                throw ce
            } catch (t: Throwable) {
                Log.w(TAG, "refresh_complete ack skipped (best-effort)", t)
            }

            // Build and upload the encrypted RecoveryKit.
            _state.value = _state.value.copy(phase = ActivationPhase.BackingUp)
            val recoveryKey = RecoveryKit.RecoveryKey.fromSpkiBase64(descriptor.recoveryPublicKeySpkiB64)
            val meta = RecoveryKit.KitMeta(
                descriptor.mpcKeyId,
                descriptor.signerNodeId,
                descriptor.slotPartyId,
                descriptor.newEpoch,
                descriptor.threshold,
                descriptor.parties,
                hex(Base64.getDecoder().decode(result.publicKey ?: "")),
                hex(Base64.getDecoder().decode(result.chainCode ?: "")),
                Instant.now(),
            )
            val kit = RecoveryKit.build(recoveryKey, descriptor.pinnedRecoveryKeyFp, meta, newShare)
            _state.value = _state.value.copy(kitObjectKey = kit.objectKey)
            kitUploader.upload(kit)
        } finally {
            // Wipes the share bytes on every path, after the seal and the kit build have used
            // them.
            newShare.fill(0)
        }
    }

    /**
     * The `session_id` from the refresh `startSessionJSON`; used to key the
     * best-effort `refresh_complete` ack.
     */
    private fun refreshSessionId(descriptor: ActivationDescriptor): String {
        val spec = DescriptorJson.decodeFromString(
            RefreshStartSpecId.serializer(), descriptor.refreshStartSessionJson.decodeToString(),
        )
        // The ack needs a non-empty session_id, so a blank one aborts before the backup.
        require(spec.sessionId.isNotEmpty()) { "activation: refresh startSessionJSON has no session_id" }
        return spec.sessionId
    }

    private fun hex(b: ByteArray): String = buildString(b.size * 2) {
        for (x in b) {
            // Masking turns a signed byte into 0..255. For example, -1 becomes 0xff and prints as
            // "ff", and 0x0A prints as "0a".
            val v = x.toInt() and 0xff
            append("0123456789abcdef"[v ushr 4]).append("0123456789abcdef"[v and 0xf])
        }
    }

    @Serializable
    private data class RefreshResult(
        val kind: String = "",
        @SerialName("public_key") val publicKey: String? = null,
        @SerialName("chain_code") val chainCode: String? = null,
        val share: String? = null,
    )

    companion object {
        private const val TAG = "ActivationViewModel"

        /** Parses the refresh result, ignoring unknown keys. */
        private val ResultJson = Json { ignoreUnknownKeys = true }

        // Parses the session_start descriptor payload and the refresh
        // startSessionJSON, ignoring unknown keys.
        private val DescriptorJson = Json { ignoreUnknownKeys = true }
    }
}
