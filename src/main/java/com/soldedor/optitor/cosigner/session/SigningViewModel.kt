package com.soldedor.optitor.cosigner.session

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.soldedor.optitor.cosigner.push.WakePayload
import com.soldedor.optitor.cosigner.securelement.ShareStore

import java.util.Base64

import kotlin.random.Random

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Signing glue: wake → fetch descriptor → unseal the share → start the MPC session →
 * drive it over the transport → surface progress, reconnecting on a channel drop.
 *
 * The default [DefaultDescriptorSeam] has no descriptor source and fails
 * loudly at the descriptor fetch, so a live sign stops there until a real source is supplied.
 */
class SigningViewModel(
    private val shareStore: ShareStore,
    private val sessionFactory: MpcSessionFactory,
    private val connector: TransportConnector,
    private val descriptorSource: SessionDescriptorSource = DefaultDescriptorSeam,
    private val maxReconnects: Int = 4,
) : ViewModel() {

    private val _state = MutableStateFlow(SigningUiState())
    val state: StateFlow<SigningUiState> = _state.asStateFlow()

    /** The sealed key-share blob, provided by persistence (null → not enrolled). */
    var readSealedShare: () -> ByteArray? = { null }

    /** A wake arrived. Runs the full ceremony. */
    fun onWake(payload: WakePayload) {
        viewModelScope.launch { run(payload) }
    }

    suspend fun run(payload: WakePayload) {
        var session: MpcSession? = null
        try {
            _state.value = SigningUiState(SigningPhase.Connecting, sessionId = payload.sessionId, txId = payload.txId)

            // 1. Fetch the session descriptor.
            val descriptor = descriptorSource.fetch(payload)

            // 2. Unseal this member's share, unless the descriptor says none is needed.
            val share = if (descriptor.needsShare) unsealShare() else ByteArray(0)

            // 3. Start the MPC session.
            session = sessionFactory.start(share, descriptor.startSessionJson)
            if (share.isNotEmpty()) share.fill(0) // zero the plaintext share after start

            // 4. Pump frames over the transport, reconnecting on a channel drop.
            val resultJson = pumpWithResume(session)

            // 5. Handle the result (KEYGEN/REFRESH re-seal the new share).
            handleResult(resultJson)
            // copy keeps the sessionId and txId set at the start.
            _state.value = _state.value.copy(phase = SigningPhase.Done, message = null)
        } catch (ce: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so a cancelled ceremony propagates and is not shown as
            // Failed.
            throw ce
        } catch (t: Throwable) {
            Log.w(TAG, "signing failed", t)
            _state.value = _state.value.copy(phase = SigningPhase.Failed, message = t.message)
        } finally {
            // Closes on success, failure and cancellation alike. It stays null when the fetch,
            // unseal or start throws first.
            session?.close()
        }
    }

    private suspend fun unsealShare(): ByteArray {
        val blob = readSealedShare()
            ?: throw IllegalStateException("no sealed share on this device — enroll first")
        return shareStore.unseal(blob)
    }

    /** Connect → pump; on a failure, back off with jitter and reconnect, up to [maxReconnects] times. */
    private suspend fun pumpWithResume(session: MpcSession): ByteArray {
        // One pump is kept across reconnects, and only the transport is replaced each attempt.
        val pump = SessionPump(session)
        var attempt = 0
        while (true) {
            _state.value = _state.value.copy(phase = SigningPhase.Authenticating)
            val transport = connector.connect()
            _state.value = _state.value.copy(phase = SigningPhase.Signing)
            try {
                // The transport is closed on success too, so a finished ceremony leaves no connection open.
                return pump.run(transport).also { transport.close() }
            } catch (ce: kotlinx.coroutines.CancellationException) {
                // The transport is closed before rethrowing, so cancellation does not leave a
                // connection open.
                transport.close(); throw ce
            } catch (t: Throwable) {
                transport.close()
                // There are at most maxReconnects + 1 connects in all. The last failure is
                // rethrown to run, which reports Failed.
                if (attempt >= maxReconnects) throw t
                // Delay doubles from 200 ms and is capped at 5000 ms, plus 0–149 ms of jitter.
                // With the default maxReconnects of 4, the waits are 200, 400, 800 and 1600 ms
                // plus jitter.
                val backoff = (200L * (1 shl attempt)).coerceAtMost(5_000L) + Random.nextLong(0, 150)
                Log.w(TAG, "transport dropped; reconnect ${attempt + 1}/$maxReconnects in ${backoff}ms", t)
                delay(backoff)
                attempt++
            }
        }
    }

    private suspend fun handleResult(resultJson: ByteArray) {
        // KEYGEN/REFRESH results carry this member's base64 share, which gets re-sealed.
        val parsed = runCatching {
            ResultJson.decodeFromString(ResultEnvelope.serializer(), String(resultJson, Charsets.UTF_8))
        }.getOrNull() ?: return
        when (parsed.kind) {
            "KEYGEN", "REFRESH" -> parsed.share?.let { b64 ->
                val fresh = Base64.getDecoder().decode(b64)
                shareStore.seal(fresh)
                // The decoded plaintext share is zeroed once sealed.
                fresh.fill(0)
            }
            else -> Unit // nothing to persist
        }
    }

    @Serializable
    private data class ResultEnvelope(val kind: String = "", val share: String? = null)

    companion object {
        private const val TAG = "SigningViewModel"
        /**
         * Unknown keys are ignored so that kind and share still decode when the result carries
         * other fields.
         */
        private val ResultJson = Json { ignoreUnknownKeys = true }

        /** No descriptor source exists here; fail with a clear diagnostic at the fetch step. */
        val DefaultDescriptorSeam: SessionDescriptorSource = SessionDescriptorSource {
            throw UnsupportedOperationException(
                "session descriptor fetch needs the coordinator's authenticated start channel; " +
                    "the transport is wired but cannot originate a live ceremony without it",
            )
        }
    }
}
