// STAND-IN for the protocol engine inside lanvatia, the gomobile-bound native MPC library (Go, not
// served). Not the product's protocol: a small two-party protocol of our own, run both by the phone
// (through the Robolectric shadows in ShadowLanvatia.kt) and by the relay's peer (backend/Relay.kt).
//
// Key material: a P-256 group key d (public key Q = d·G) split additively mod n between the slot party
// (the phone) and the signer node (the relay): d = x_phone + x_node. A share ("keyblob") is JSON:
//   {"key_id","party_id","epoch","x": hex scalar,"public_key": b64 SEC1 point,"chain_code": b64}
// A session's config ("startSessionJSON") is JSON:
//   {"protocol":"REFRESH"|"SIGN","session_id","key_id","party_id": self,"peer_id", ...
//    REFRESH: "new_epoch"; SIGN: "tx_id", "message": b64 bytes to sign}
// Messages travel as ProtoEnvelope bytes (relay Envelope protobuf: 1 sessionId, 2 from, 3 to,
// 4 broadcast, 5 seq, 6 msg), msg being JSON:
//   round 1 {"round":1,"commit": b64 SHA-256(session_id‖self‖r)}   (r: 32 fresh random bytes)
//   round 2 {"round":2,"r": b64 r, "z": hex (x_self + mask) mod n}  (mask = H(session_id‖self‖r‖peer commit))
// Round 2 goes out once the peer's commitment is in; a round 2 whose r does not open the commitment fails.
// REFRESH: δ = H("refresh"‖sid‖r_a‖r_b) (a, b in party-id order); the first party adds δ, the other
//   subtracts it, so d and Q stay; result {"kind":"REFRESH","share": b64 new keyblob,"public_key","chain_code"}.
// SIGN: the peer's x is unmasked from z, d = x_self + x_peer must give Q (checked by verifying the
//   signature made with d against Q); result {"kind":"SIGN","session_id","tx_id","signature": b64 DER
//   SHA256withECDSA over message,"public_key"}.
package stubs.lanvatia

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.util.ArrayDeque
import java.util.Base64
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** The library's error values (lanvatia's sentinel errors carry only their message). */
object MpcErrors {
    val sessionDone = Exception("lanvatia: session done")
    val sessionClosed = Exception("lanvatia: session closed")
}

/** One party of one session. Thread-safe: the app delivers and pulls on different threads. */
class StandInMpc(cfgJson: ByteArray, keyblob: ByteArray) {
    companion object {
        private val NONE = ByteArray(0)
    }

    private val cfg = MpcKeys.parse(cfgJson, "startSessionJSON")
    private val share = MpcKeys.parse(keyblob, "keyblob")
    val protocol = cfg.str("protocol")
    val sessionId = cfg.str("session_id")
    val partyId = cfg.str("party_id")
    val peerId = cfg.str("peer_id")

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val outbound = ArrayDeque<ByteArray>()
    private val r = ByteArray(32).also { MpcKeys.random.nextBytes(it) }
    private val myCommit = MpcKeys.h(sessionId.toByteArray(), partyId.toByteArray(), r)
    private var peerCommit: ByteArray? = null
    private var seq = 0L
    private var result: ByteArray? = null
    private var failure: Exception? = null
    private var closed = false

    init {
        require(protocol == "REFRESH" || protocol == "SIGN") { "lanvatia: unknown protocol '$protocol'" }
        require(sessionId.isNotEmpty() && partyId.isNotEmpty() && peerId.isNotEmpty()) { "lanvatia: config lacks session_id, party_id or peer_id" }
        require(share.str("key_id") == cfg.str("key_id")) { "lanvatia: share is for key '${share.str("key_id")}', session for '${cfg.str("key_id")}'" }
        require(share.str("party_id") == partyId) { "lanvatia: share belongs to '${share.str("party_id")}', not '$partyId'" }
        lock.withLock { send(buildJsonObject { put("round", 1); put("commit", MpcKeys.b64(myCommit)) }) }
    }

    /** True once the protocol has ended, with a result or a failure. */
    val isDone: Boolean get() = lock.withLock { result != null || failure != null }

    /** Next envelope to send; blocks until one is ready; null once the protocol is done. */
    fun nextOutbound(): ByteArray? = await { outbound.pollFirst() ?: if (result != null) NONE else null }
        .takeIf { it !== NONE }

    /** Non-blocking: the next envelope ready now, or null. (The relay's side drives it this way.) */
    fun pollOutbound(): ByteArray? = lock.withLock { outbound.pollFirst() }

    fun deliver(envelope: ByteArray) = lock.withLock {
        if (closed) throw MpcErrors.sessionClosed
        if (result != null) throw MpcErrors.sessionDone
        val env = Envelope.parse(envelope)
        require(env.sessionId == sessionId) { "lanvatia: frame for session '${env.sessionId}', this is '$sessionId'" }
        require(env.from == peerId) { "lanvatia: frame from '${env.from}', peer is '$peerId'" }
        require(env.to.isEmpty() || env.to == partyId) { "lanvatia: frame addressed to '${env.to}'" }
        val msg = Json.parseToJsonElement(String(env.msg, Charsets.UTF_8)).jsonObject
        when (msg.str("round")) {
            "1" -> {
                if (peerCommit != null) return@withLock // a repeat of round 1
                peerCommit = MpcKeys.unb64(msg.str("commit")).also { require(it.size == 32) { "lanvatia: bad commitment" } }
                val mask = MpcKeys.scalar(sessionId.toByteArray(), partyId.toByteArray(), r, peerCommit!!)
                send(buildJsonObject {
                    put("round", 2)
                    put("r", MpcKeys.b64(r))
                    put("z", MpcKeys.x(share).add(mask).mod(MpcKeys.n).toString(16))
                })
            }
            "2" -> {
                val commit = peerCommit ?: throw IllegalStateException("lanvatia: round 2 before round 1")
                val peerR = MpcKeys.unb64(msg.str("r"))
                if (!MessageDigest.isEqual(commit, MpcKeys.h(sessionId.toByteArray(), peerId.toByteArray(), peerR))) {
                    failure = Exception("lanvatia: peer's reveal does not open its commitment")
                } else {
                    val mask = MpcKeys.scalar(sessionId.toByteArray(), peerId.toByteArray(), peerR, myCommit)
                    val peerX = BigInteger(msg.str("z"), 16).subtract(mask).mod(MpcKeys.n)
                    try {
                        result = if (protocol == "REFRESH") refresh(peerR) else sign(peerX)
                    } catch (e: Exception) {
                        failure = e
                    }
                }
                changed.signalAll()
            }
            else -> throw IllegalArgumentException("lanvatia: unknown round ${msg.str("round")}")
        }
    }

    /** The final result; waits until the protocol is done. */
    fun result(): ByteArray = await { result }

    /** Waits until [ready] gives a value; fails when closed or failed. */
    private fun await(ready: () -> ByteArray?): ByteArray {
        lock.lock()
        try {
            while (true) {
                if (closed) throw MpcErrors.sessionClosed
                failure?.let { throw it }
                ready()?.let { return it }
                changed.await()
            }
        } finally {
            lock.unlock()
        }
    }

    fun close() = lock.withLock {
        closed = true
        changed.signalAll()
    }

    private fun send(msg: JsonObject) {
        outbound.addLast(Envelope(sessionId, partyId, peerId, false, ++seq, msg.toString().toByteArray()).marshal())
        changed.signalAll()
    }

    private fun refresh(peerR: ByteArray): ByteArray {
        val first = partyId < peerId
        val (ra, rb) = if (first) r to peerR else peerR to r
        val delta = MpcKeys.scalar("refresh".toByteArray(), sessionId.toByteArray(), ra, rb)
        val x = MpcKeys.x(share).let { if (first) it.add(delta) else it.subtract(delta) }.mod(MpcKeys.n)
        val epoch = cfg["new_epoch"]?.let { (it as JsonPrimitive).content.toInt() } ?: share.str("epoch").toInt()
        val next = MpcKeys.blob(share.str("key_id"), partyId, epoch, x, MpcKeys.unb64(share.str("public_key")), MpcKeys.unb64(share.str("chain_code")))
        return buildJsonObject {
            put("kind", "REFRESH")
            put("session_id", sessionId)
            put("share", MpcKeys.b64(next))
            put("public_key", share.str("public_key"))
            put("chain_code", share.str("chain_code"))
        }.toString().toByteArray()
    }

    private fun sign(peerX: BigInteger): ByteArray {
        val d = MpcKeys.x(share).add(peerX).mod(MpcKeys.n)
        val q = MpcKeys.unb64(share.str("public_key"))
        val message = MpcKeys.unb64(cfg.str("message"))
        val sig = MpcKeys.ecdsa(d, message)
        check(MpcKeys.verify(q, message, sig)) { "lanvatia: the shares do not reconstruct the key" }
        return buildJsonObject {
            put("kind", "SIGN")
            put("session_id", sessionId)
            put("tx_id", cfg.str("tx_id"))
            put("signature", MpcKeys.b64(sig))
            put("public_key", share.str("public_key"))
        }.toString().toByteArray()
    }
}

/** P-256 arithmetic and the key-share format, shared by both parties. */
object MpcKeys {
    val random = SecureRandom()
    val params: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)
    }
    val n: BigInteger get() = params.order

    /** A fresh group key split between [slotPartyId] and [nodeId]: (slot share blob, node share blob). */
    fun newGroupKey(keyId: String, slotPartyId: String, nodeId: String, epoch: Int): Pair<ByteArray, ByteArray> {
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec("secp256r1"), random)
        val kp = kpg.generateKeyPair()
        val d = (kp.private as ECPrivateKey).s
        val w = (kp.public as ECPublicKey).w
        val q = byteArrayOf(4) + fixed(w.affineX) + fixed(w.affineY)
        val chainCode = ByteArray(32).also { random.nextBytes(it) }
        val xSlot = BigInteger(256, random).mod(n)
        val xNode = d.subtract(xSlot).mod(n)
        return blob(keyId, slotPartyId, epoch, xSlot, q, chainCode) to blob(keyId, nodeId, epoch, xNode, q, chainCode)
    }

    fun blob(keyId: String, partyId: String, epoch: Int, x: BigInteger, q: ByteArray, chainCode: ByteArray): ByteArray =
        buildJsonObject {
            put("key_id", keyId)
            put("party_id", partyId)
            put("epoch", epoch)
            put("x", x.toString(16))
            put("public_key", b64(q))
            put("chain_code", b64(chainCode))
        }.toString().toByteArray()

    fun parse(json: ByteArray, what: String): JsonObject =
        runCatching { Json.parseToJsonElement(String(json, Charsets.UTF_8)).jsonObject }.getOrNull()
            ?: throw IllegalArgumentException("lanvatia: $what is not a JSON object")

    fun x(share: JsonObject): BigInteger = BigInteger(share.str("x"), 16)

    fun ecdsa(d: BigInteger, message: ByteArray): ByteArray {
        val kf = KeyFactory.getInstance("EC")
        val key = kf.generatePrivate(ECPrivateKeySpec(d, params))
        return signature().run { initSign(key, random); update(message); sign() }
    }

    /** Verifies a DER ECDSA (SHA-256) signature against a SEC1 uncompressed P-256 point. */
    fun verify(q: ByteArray, message: ByteArray, sig: ByteArray): Boolean = try {
        require(q.size == 65 && q[0] == 4.toByte())
        val point = ECPoint(BigInteger(1, q.copyOfRange(1, 33)), BigInteger(1, q.copyOfRange(33, 65)))
        val kf = KeyFactory.getInstance("EC")
        signature().run { initVerify(kf.generatePublic(ECPublicKeySpec(point, params))); update(message); verify(sig) }
    } catch (_: Exception) {
        false
    }

    private fun signature(): Signature = Signature.getInstance("SHA256withECDSA")

    fun h(vararg parts: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").run {
        parts.forEach { update(it); update(0x1F) }
        digest()
    }

    fun scalar(vararg parts: ByteArray): BigInteger = BigInteger(1, h(*parts)).mod(n)

    private fun fixed(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        return when {
            b.size == 32 -> b
            b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
            else -> ByteArray(32 - b.size) + b
        }
    }

    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)
}

internal fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.content ?: ""

/** The relay's Envelope protobuf message (fields 1..6, VARINT and LEN wire types only). */
class Envelope(val sessionId: String, val from: String, val to: String, val broadcast: Boolean, val seq: Long, val msg: ByteArray) {
    fun marshal(): ByteArray {
        val out = ByteArrayOutputStream()
        fun varint(v: Long) {
            var x = v
            while (x and 0x7FL.inv() != 0L) { out.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }
            out.write(x.toInt())
        }
        fun bytes(field: Int, b: ByteArray) { if (b.isNotEmpty()) { varint((field shl 3 or 2).toLong()); varint(b.size.toLong()); out.write(b) } }
        bytes(1, sessionId.toByteArray())
        bytes(2, from.toByteArray())
        bytes(3, to.toByteArray())
        if (broadcast) { varint((4 shl 3).toLong()); varint(1) }
        if (seq != 0L) { varint((5 shl 3).toLong()); varint(seq) }
        bytes(6, msg)
        return out.toByteArray()
    }

    companion object {
        fun parse(b: ByteArray): Envelope {
            var i = 0
            fun varint(): Long {
                var v = 0L
                var shift = 0
                while (true) {
                    require(i < b.size && shift < 64) { "envelope: bad varint" }
                    val c = b[i++].toInt() and 0xFF
                    v = v or ((c and 0x7F).toLong() shl shift)
                    if (c and 0x80 == 0) return v
                    shift += 7
                }
            }
            val s = arrayOf("", "", "")
            var broadcast = false
            var seq = 0L
            var msg = ByteArray(0)
            while (i < b.size) {
                val tag = varint()
                val field = (tag ushr 3).toInt()
                when ((tag and 7).toInt()) {
                    0 -> varint().let { if (field == 4) broadcast = it != 0L else if (field == 5) seq = it }
                    2 -> {
                        val len = varint()
                        require(len >= 0 && i + len <= b.size) { "envelope: field overruns" }
                        val v = b.copyOfRange(i, i + len.toInt())
                        i += len.toInt()
                        if (field in 1..3) s[field - 1] = String(v, Charsets.UTF_8) else if (field == 6) msg = v
                    }
                    else -> throw IllegalArgumentException("envelope: wire type ${tag and 7}")
                }
            }
            return Envelope(s[0], s[1], s[2], broadcast, seq, msg)
        }
    }
}
