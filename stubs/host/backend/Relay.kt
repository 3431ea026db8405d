// STAND-IN for the custody backend's co-signer relay, the WebSocket at /api/v1/ws/cosigner (part of
// the Backend stand-in, Backend.kt). Not the product's relay: written from the app's calls
// (transport/CosignerSocket, RelayFrameCodec, session/ActivationViewModel, RelaySignDescriptorSource).
// It sends `challenge`, verifies the `auth` signature (NONEwithECDSA over the nonce's UTF-8 bytes)
// with the device's enrolled approval key and closes the connection (1008) on a bad one. Then either
//  - signing: a signing session the Backend opened for a withdrawal (for this device or any) gets a
//    `session_start` with a version-1 SignSessionStartPayload, or
//  - activation: a `session_start` with a version-1 activation descriptor (refresh startSessionJSON,
//    RSA-4096 recovery key generated here and its pinned fingerprint) and a `slot_restore` whose
//    payload is an ECIES envelope sealed to the device's enrolled wrapping key (the inverse of the
//    app's Ecies.open), holding the slot's key share.
// Its own MPC party (stubs.lanvatia.StandInMpc, the signer node) answers the phone's `mpc` frames;
// it takes the `slot_restore` / `refresh_complete` acks and records what it saw and each outcome.
package backend

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.util.ArrayDeque
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.security.spec.ECGenParameterSpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import stubs.lanvatia.Envelope
import stubs.lanvatia.MpcKeys
import stubs.lanvatia.StandInMpc

class Relay(val backend: Backend) {
    companion object {
        const val KEY_ID = "mpck_vault_treasury"
        const val SIGNER_NODE = "signer-node-1"
        const val THRESHOLD = 2
        const val PARTIES = 2
        const val ECIES_LABEL = "optitor-g5-slot-restore-v1"

        private val random = SecureRandom()

        /** `<keyId>0x1F<slotPartyId>0x1F<epoch>`: what the envelope is bound to. */
        fun aad(keyId: String, slotPartyId: String, epoch: Int): ByteArray =
            "$keyId\u001F$slotPartyId\u001F$epoch".toByteArray(Charsets.UTF_8)

        /**
         * ECIES seal to a P-256 SPKI: ephemeral P-256 ECDH, HKDF-SHA256 (salt = ephemeral SPKI,
         * info = label‖0x1F‖aad, 32 bytes), AES-256-GCM with [aad] over nonce(12)‖ct‖tag.
         * Returns base64 of the envelope JSON {ephemeralPublicKey, ciphertext}.
         */
        fun seal(recipientSpki: ByteArray, plaintext: ByteArray, aad: ByteArray): String {
            val recipient = requireNotNull(BackendCrypto.p256Key(recipientSpki)) { "recipient is not a P-256 SPKI" }
            val kpg = KeyPairGenerator.getInstance("EC")
            kpg.initialize(ECGenParameterSpec("secp256r1"), random)
            val eph = kpg.generateKeyPair()
            val ephSpki = eph.public.encoded
            val ka = KeyAgreement.getInstance("ECDH")
            ka.init(eph.private)
            ka.doPhase(recipient, true)
            val shared = ka.generateSecret()
            val prk = hmac(ephSpki, shared)
            val key = hmac(prk, ECIES_LABEL.toByteArray() + 0x1F.toByte() + aad + 0x01.toByte()).copyOf(32)
            val nonce = ByteArray(12).also { random.nextBytes(it) }
            val ct = Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                updateAAD(aad)
                doFinal(plaintext)
            }
            val env = buildJsonObject {
                put("ephemeralPublicKey", BackendCrypto.b64(ephSpki))
                put("ciphertext", BackendCrypto.b64(nonce + ct))
            }
            return BackendCrypto.b64(env.toString().toByteArray())
        }

        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }
    }

    // ── test hooks ──────────────────────────────────────────────────────────────────────────────

    /** When set, the next session_start is preceded by one whose payload carries this `v` (used once). */
    @Volatile var nextSessionStartVersion: Int? = null

    /** When set, the next slot_restore is sealed with this aad instead of the frame's own (used once). */
    @Volatile var nextSealAad: ByteArray? = null

    /**
     * When set, the next signing session's connection is closed (close frame 4000) right after its
     * session_start (once): the phone's first mpc send fails and SessionPump reconnects to resume it.
     */
    @Volatile var dropMidSessionOnce: Boolean = false

    /** When set, the next activation's signer node sends its first mpc frame before the slot_restore (once). */
    @Volatile var mpcBeforeSlotRestoreOnce: Boolean = false

    // ── records ─────────────────────────────────────────────────────────────────────────────────

    /** The RSA-4096 recovery key whose public half and fingerprint go into activation descriptors. */
    val recoveryKey: KeyPair by lazy {
        KeyPairGenerator.getInstance("RSA").apply { initialize(4096, random) }.generateKeyPair()
    }

    /** Lowercase hex SHA-256 of the recovery key's SPKI DER. */
    val recoveryKeyFp: String by lazy { BackendCrypto.hex(BackendCrypto.sha256(recoveryKey.public.encoded)) }

    /** One frame the relay saw ([inbound]) or sent. */
    class Seen(val deviceId: String?, val inbound: Boolean, val type: String, val sessionId: String?)

    /** A device's slot as the signer node keeps it once activated. */
    class Slot(val partyId: String, val epoch: Int, internal val nodeShare: ByteArray)

    /** One MPC session: an activation (REFRESH) or a signing (SIGN). */
    class Run internal constructor(
        val id: String,
        val kind: String,
        val deviceId: String,
        val slotPartyId: String,
        val epoch: Int,
        val newEpoch: Int,
        val txId: String?,
        internal val engine: StandInMpc,
    ) {
        internal var ws: WebSocket? = null
        internal val backlog = ArrayDeque<String>()
        var refreshCompleted = false; internal set
        /** "completed" or "failed" once the relay's party is done. */
        var outcome: String? = null; internal set
        internal var nodeResult: ByteArray? = null
        internal val active: Boolean get() = backlog.isNotEmpty() || outcome == null
    }

    private val seen = mutableListOf<Seen>()
    private val runs = linkedMapOf<String, Run>()
    private val slots = mutableMapOf<String, Slot>()
    private val authFailures = mutableListOf<String>()
    private val auths = mutableListOf<String>()
    private val closes = mutableListOf<String?>()

    @Synchronized fun seen(): List<Seen> = seen.toList()
    @Synchronized fun acks(deviceId: String? = null): List<Seen> =
        seen.filter { it.inbound && it.type in setOf("slot_restore", "refresh_complete") && (deviceId == null || it.deviceId == deviceId) }
    @Synchronized fun mpcFrames(sessionId: String): List<Seen> = seen.filter { it.type == "mpc" && it.sessionId == sessionId }
    @Synchronized fun activations(deviceId: String? = null): List<Run> =
        runs.values.filter { it.kind == "REFRESH" && (deviceId == null || it.deviceId == deviceId) }
    @Synchronized fun signings(txId: String? = null): List<Run> =
        runs.values.filter { it.kind == "SIGN" && (txId == null || it.txId == txId) }
    /** Device ids of every verified `auth`, one per connection. */
    @Synchronized fun auths(): List<String> = auths.toList()
    /** Device ids (as claimed) of every refused `auth`. */
    @Synchronized fun authFailures(): List<String> = authFailures.toList()
    /** Device ids of every connection the phone closed. */
    @Synchronized fun closes(): List<String?> = closes.toList()

    // ── WebSocket ───────────────────────────────────────────────────────────────────────────────

    fun upgrade(@Suppress("UNUSED_PARAMETER") request: RecordedRequest): MockResponse = MockResponse().withWebSocketUpgrade(Conn())

    private inner class Conn : WebSocketListener() {
        val nonce = BackendCrypto.randomToken(16)
        var deviceId: String? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@Relay) {
                send(webSocket, null, buildJsonObject { put("type", "challenge"); put("nonce", nonce) }.toString())
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@Relay) { receive(webSocket, text) }
        }

        private fun receive(webSocket: WebSocket, text: String) {
            val frame = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            val type = frame?.s("type").orEmpty()
            seen += Seen(deviceId ?: frame?.s("deviceId"), true, type, frame?.s("sessionId"))
            val id = deviceId
            if (id == null) return auth(webSocket, frame)
            if (frame == null) return
            when (type) {
                "mpc" -> mpc(id, frame)
                "refresh_complete" -> refreshComplete(id, frame)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@Relay) { closes += deviceId }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}

        private fun auth(ws: WebSocket, frame: JsonObject?) {
            val claimed = frame?.s("deviceId").orEmpty()
            val device = backend.device(claimed)
            val sig = BackendCrypto.unb64(frame?.s("sig"))
            val ok = frame?.s("type") == "auth" && device != null && device.status != "revoked" && sig != null &&
                BackendCrypto.verifyDigest(device.approvalPublicKey, nonce.toByteArray(Charsets.UTF_8), sig)
            if (!ok) {
                authFailures += claimed
                refuse(ws, "auth failed")
                return
            }
            deviceId = claimed
            auths += claimed
            onAuthed(ws, device!!)
        }
    }

    private fun onAuthed(ws: WebSocket, device: Device) {
        // A signing session that is still running (the phone reconnected): resume it on this socket.
        runs.values.lastOrNull { it.kind == "SIGN" && it.deviceId == device.id && it.active }?.let { run ->
            run.ws = ws
            while (run.backlog.isNotEmpty()) send(ws, device.id, run.backlog.removeFirst(), run)
            return
        }
        val open = backend.signingSessions().firstOrNull { s ->
            s.status == "open" && (s.deviceId == null || s.deviceId == device.id) && !runs.containsKey(s.id)
        }
        if (open != null) startSigning(ws, device, open) else startActivation(ws, device)
    }

    private fun startSigning(ws: WebSocket, device: Device, session: SigningSession) {
        val slot = slots[device.id]
        if (slot == null) {
            backend.recordSigningOutcome(session.id, "failed")
            return
        }
        val w = backend.withdrawal(session.txId)
        val message = BackendCrypto.sha256(
            BackendCrypto.canonicalJson(
                sortedMapOf(
                    "tx_id" to session.txId,
                    "chain_id" to (w?.chainId ?: 0L),
                    "asset" to (w?.asset ?: ""),
                    "amount_base_units" to (w?.amountBaseUnits ?: ""),
                    "to_address" to (w?.toAddress ?: ""),
                ),
            ).toByteArray(),
        )
        fun cfg(self: String, peer: String) = buildJsonObject {
            put("protocol", "SIGN")
            put("session_id", session.id)
            put("key_id", KEY_ID)
            put("party_id", self)
            put("peer_id", peer)
            put("tx_id", session.txId)
            put("message", BackendCrypto.b64(message))
        }.toString().toByteArray()
        val run = Run(session.id, "SIGN", device.id, slot.partyId, slot.epoch, slot.epoch, session.txId,
            StandInMpc(cfg(SIGNER_NODE, slot.partyId), slot.nodeShare))
        run.ws = ws
        runs[run.id] = run
        sessionStart(run) { v ->
            put("v", v)
            put("slot_party_id", slot.partyId)
            put("sign_start_session_json", BackendCrypto.b64(cfg(slot.partyId, SIGNER_NODE)))
            put("mpc_key_id", KEY_ID)
            put("signer_node_id", SIGNER_NODE)
            put("tx_id", session.txId)
        }
        if (dropMidSessionOnce) {
            dropMidSessionOnce = false
            run.ws = null
            ws.close(4000, "relay: dropped")
        }
    }

    private fun startActivation(ws: WebSocket, device: Device) {
        val wrapping = device.wrappingSpki ?: return refuse(ws, "no wrapping key")
        val party = device.partyIdHex
        val epoch = slots[device.id]?.epoch ?: 1
        val newEpoch = epoch + 1
        val (slotShare, nodeShare) = MpcKeys.newGroupKey(KEY_ID, party, SIGNER_NODE, epoch)
        val sessionId = "act_" + BackendCrypto.randomToken(12)
        fun cfg(self: String, peer: String) = buildJsonObject {
            put("protocol", "REFRESH")
            put("session_id", sessionId)
            put("key_id", KEY_ID)
            put("party_id", self)
            put("peer_id", peer)
            put("threshold", THRESHOLD)
            put("parties", PARTIES)
            put("new_epoch", newEpoch)
        }.toString().toByteArray()
        val run = Run(sessionId, "REFRESH", device.id, party, epoch, newEpoch, null, StandInMpc(cfg(SIGNER_NODE, party), nodeShare))
        run.ws = ws
        runs[run.id] = run
        sessionStart(run) { v ->
            put("v", v)
            put("slot_party_id", party)
            put("refresh_start_session_json", BackendCrypto.b64(cfg(party, SIGNER_NODE)))
            put("recovery_key_fp", recoveryKeyFp)
            put("recovery_public_key_spki_b64", BackendCrypto.b64(recoveryKey.public.encoded))
            put("mpc_key_id", KEY_ID)
            put("signer_node_id", SIGNER_NODE)
            put("threshold", THRESHOLD)
            put("parties", PARTIES)
            put("new_epoch", newEpoch)
        }
        if (mpcBeforeSlotRestoreOnce) {
            mpcBeforeSlotRestoreOnce = false
            sendNodeFrame(run)
        }
        val sealAad = nextSealAad?.also { nextSealAad = null } ?: aad(KEY_ID, party, epoch)
        send(run, frame("slot_restore", run, from = party, payload = seal(wrapping, slotShare, sealAad)))
    }

    /** Sends the session_start (after a bad-version one when the hook asks for it). */
    private fun sessionStart(run: Run, payload: kotlinx.serialization.json.JsonObjectBuilder.(v: Int) -> Unit) {
        nextSessionStartVersion?.let { v ->
            nextSessionStartVersion = null
            send(run, frame("session_start", run, SIGNER_NODE, BackendCrypto.b64(buildJsonObject { payload(v) }.toString().toByteArray())))
        }
        send(run, frame("session_start", run, SIGNER_NODE, BackendCrypto.b64(buildJsonObject { payload(1) }.toString().toByteArray())))
    }

    private fun frame(type: String, run: Run, from: String, payload: String, to: String? = null, seq: Long = 0) = buildJsonObject {
        put("type", type)
        put("sessionId", run.id)
        put("keyId", KEY_ID)
        put("epoch", run.epoch)
        put("seq", seq)
        put("from", from)
        to?.let { put("to", it) }
        put("payload", payload)
    }.toString()

    private fun mpc(deviceId: String, frame: JsonObject) {
        val run = runs[frame.s("sessionId")]?.takeIf { it.deviceId == deviceId } ?: return
        try {
            val to = frame.s("to").orEmpty()
            run.engine.deliver(
                Envelope(run.id, frame.s("from").orEmpty(), to, to.isEmpty(), frame.s("seq")?.toLong() ?: 0,
                    BackendCrypto.unb64(frame.s("payload")) ?: ByteArray(0)).marshal(),
            )
        } catch (_: Exception) {
            // A frame the relay's party refuses is dropped, as the phone's pump drops one.
        }
        if (run.outcome == null && run.engine.isDone) finish(run)
        // Lock-step: one answer a frame, the rest once the relay's party is done, so the outcome is
        // recorded before the phone can finish.
        while (sendNodeFrame(run) && run.outcome != null) Unit
    }

    /** Sends the relay's party's next ready message, if it has one. */
    private fun sendNodeFrame(run: Run): Boolean {
        val env = Envelope.parse(run.engine.pollOutbound() ?: return false)
        send(run, frame("mpc", run, env.from, BackendCrypto.b64(env.msg), env.to.ifEmpty { null }, env.seq))
        return true
    }

    private fun finish(run: Run) {
        val result = try {
            MpcKeys.parse(run.engine.result(), "result")
        } catch (_: Exception) {
            run.outcome = "failed"
            if (run.kind == "SIGN") backend.recordSigningOutcome(run.id, "failed")
            return
        }
        run.outcome = "completed"
        if (run.kind == "SIGN") {
            backend.recordSigningOutcome(run.id, "completed")
        } else {
            run.nodeResult = BackendCrypto.unb64(result.s("share"))
        }
    }

    private fun refreshComplete(deviceId: String, frame: JsonObject) {
        val run = runs[frame.s("sessionId")]?.takeIf { it.deviceId == deviceId && it.kind == "REFRESH" } ?: return
        val share = run.nodeResult ?: return
        run.refreshCompleted = true
        slots[deviceId] = Slot(run.slotPartyId, run.newEpoch, share)
        backend.device(deviceId)?.signerNodeId = SIGNER_NODE
    }

    private fun send(run: Run, text: String) {
        val ws = run.ws
        if (ws == null) {
            run.backlog.addLast(text)
        } else {
            send(ws, run.deviceId, text, run)
        }
    }

    private fun send(ws: WebSocket, deviceId: String?, text: String, run: Run? = null) {
        val frame = Json.parseToJsonElement(text).jsonObject
        if (!ws.send(text) && run != null) {
            run.backlog.addLast(text)
            return
        }
        seen += Seen(deviceId, false, frame.s("type").orEmpty(), frame.s("sessionId"))
    }

    /** Refuses the connection with a close frame (1008, policy violation), as a server does. */
    private fun refuse(ws: WebSocket, reason: String) {
        ws.close(1008, reason)
    }

    private fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.content
}
