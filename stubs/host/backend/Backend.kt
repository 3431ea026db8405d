// STAND-IN for the custody backend (the control-plane server the co-signer app talks to).
// Not the product's server: a small working HTTP server for runs and tests on this machine, on
// okhttp3 MockWebServer with its own Dispatcher, at 127.0.0.1:8787 (R.string.dev_backend_base_url).
// No canned answers: it keeps its state (pairing tokens, nonces, devices with their enrolled EC
// P-256 approval and wrapping keys and status, session tokens, policy reviews, withdrawals,
// decisions, push tokens) and verifies every ECDSA signature against the key the device enrolled,
// over digests it computes itself (BackendCrypto). It verifies no integrity evidence, so it serves
// attestationOk = false. Errors use {"error":{"code","message"}}.
// The relay WebSocket (/api/v1/ws/cosigner) is handed to its `relay` (Relay.kt).
package backend

import java.math.BigDecimal
import java.net.InetAddress
import java.security.interfaces.ECPublicKey
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** An enrolled device as the backend holds it. Guarded by the [Backend]'s monitor. */
class Device internal constructor(
    val id: String,
    val platform: String,
    approvalSpki: ByteArray,
    val wrappingSpki: ByteArray?,
    val enrolledAt: Instant,
) {
    /** The enrolled approval key's SubjectPublicKeyInfo (DER). */
    var approvalSpki: ByteArray = approvalSpki
        internal set
    var status: String = "pending"
        internal set
    var pushToken: String? = null
        internal set
    /** Set by the relay when the device joins as a signing party. */
    var signerNodeId: String? = null

    val approvalSpkiB64: String get() = BackendCrypto.b64(approvalSpki)
    val wrappingSpkiB64: String? get() = wrappingSpki?.let { BackendCrypto.b64(it) }
    val approvalPublicKey: ECPublicKey get() = BackendCrypto.p256Key(approvalSpki)!!
    /** hex(SHA-256(approval SPKI)), the MPC party id. */
    val partyIdHex: String get() = BackendCrypto.partyIdHex(approvalSpki)
}

class PolicyReviewRecord(
    val policyId: String,
    val orgId: String,
    val policyVersion: Long,
    val descriptorVersion: Long,
    val document: String,
    /** The digest the backend computes for [document] and scope, the one it verifies against. */
    val digest: String,
    /** The digest served to the device (differs from [digest] only when the test asked so). */
    val servedDigest: String,
    /** The device the review waits for; null = every device of the org. */
    val deviceId: String?,
    val createdBy: String,
    val createdAt: Instant,
    val initiatedBy: String?,
)

class PolicyApproval(val policyId: String, val deviceId: String, val signatureB64: String)

class Withdrawal(
    val id: String,
    val chainId: Long,
    val asset: String,
    val amount: String,
    val amountBaseUnits: String,
    val toAddress: String,
    val fromVault: String,
    val policyVersion: Long,
    val dstAddressType: String,
    val createdAt: Instant,
    val initiatedBy: String?,
) {
    /** "pending", then "approved" or "rejected" by the last verified decision. */
    var status: String = "pending"
        internal set
}

class Decision(
    val txId: String,
    val deviceId: String,
    /** "approved" or "rejected". */
    val decision: String,
    val signatureB64: String,
    val digestB64: String,
)

class PushTokenPost(val deviceId: String, val token: String)

class ActivationRecheckRecord(val deviceId: String)

/** A signing session opened for a withdrawal; the relay drives it and records its outcome. */
class SigningSession(val id: String, val txId: String, val deviceId: String?) {
    /** "open", then "completed" or "failed". */
    var status: String = "open"
}

class Backend(val port: Int = DEFAULT_PORT) {
    companion object {
        const val DEFAULT_PORT = 8787
        const val ORG_ID = "org_acme"
        const val DEFAULT_USER = "ops@acme.example"
        val PAIRING_TTL: Duration = Duration.ofMinutes(10)
        val NONCE_TTL: Duration = Duration.ofMinutes(5)
        val SESSION_TTL: Duration = Duration.ofMinutes(15)

        /** Two rules in reverse priority order, as an admin might have written them. */
        const val SAMPLE_RULES = """[{"priority":2,"name":"Large withdrawals need two approvers","operation":"withdrawal","asset":"ETH","amountScope":"single","minAmount":"10","action":"require_approval","authLogic":"and","allowInitiatorAsApprover":false,"authGroups":[{"threshold":2,"userIds":["ops@acme.example","cfo@acme.example"]}]},{"priority":1,"name":"Allow-listed destinations","operation":"withdrawal","dstAddressType":"whitelisted","maxAmount":"10","action":"allow"}]"""
    }

    val baseUrl: String = "http://127.0.0.1:$port"
    val orgId: String = ORG_ID

    /** The relay WebSocket and its MPC peer. */
    val relay = Relay(this)

    /** Org setting: when false, enrollment is refused (403 enrollment_closed). */
    @Volatile
    var enrollmentOpen: Boolean = true

    private val server = MockWebServer()

    private class PairingGrant(val token: String, val expiresAt: Instant) {
        var used = false
    }
    private class EnrollNonce(val nonce: String, val approvalPublicKey: String, val pairingToken: String, val expiresAt: Instant) {
        var used = false
    }
    private class DeviceNonce(val nonce: String, val deviceId: String, val expiresAt: Instant) {
        var used = false
    }
    private class SessionToken(val token: String, val deviceId: String, var expiresAt: Instant)
    private class Challenge(val txId: String, val deviceId: String, val fields: Map<String, Any>, val expiresAt: Instant) {
        var used = false
    }

    private val pairings = mutableMapOf<String, PairingGrant>()
    private val enrollNonces = mutableMapOf<String, EnrollNonce>()
    private val sessionNonces = mutableMapOf<String, DeviceNonce>()
    private val activationNonces = mutableMapOf<String, DeviceNonce>()
    private val sessions = mutableMapOf<String, SessionToken>()
    private val devices = linkedMapOf<String, Device>()
    private val reviews = mutableListOf<PolicyReviewRecord>()
    private val policyApprovals = mutableListOf<PolicyApproval>()
    private val withdrawals = linkedMapOf<String, Withdrawal>()
    private val challenges = mutableListOf<Challenge>()
    private val decisions = mutableListOf<Decision>()
    private val pushPosts = mutableListOf<PushTokenPost>()
    private val rechecks = mutableListOf<ActivationRecheckRecord>()
    private val signingSessions = linkedMapOf<String, SigningSession>()
    private var serial = 0
    private var lastWithdrawalAt = Instant.EPOCH

    // ── lifecycle ────────────────────────────────────────────────────────────────────────────────

    fun start(): Backend {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() = server.shutdown()

    // ── admin / test actions ────────────────────────────────────────────────────────────────────

    /** Issues a one-time pairing token and returns the pairing QR text (PairingPayload JSON, v=1). */
    @Synchronized
    fun pairingQr(user: String = DEFAULT_USER): String {
        val grant = PairingGrant("pt_" + BackendCrypto.randomToken(), now() + PAIRING_TTL)
        pairings[grant.token] = grant
        return buildJsonObject {
            put("v", 1)
            put("baseURL", baseUrl)
            put("pairingToken", grant.token)
            put("org", orgId)
            put("user", user)
        }.toString()
    }

    @Synchronized fun device(id: String): Device? = devices[id]
    @Synchronized fun devices(): List<Device> = devices.values.toList()

    /** Admin activation: pending -> active. */
    @Synchronized
    fun activate(deviceId: String) {
        val d = devices[deviceId] ?: throw IllegalArgumentException("unknown device $deviceId")
        check(d.status == "pending") { "device $deviceId is ${d.status}, not pending" }
        d.status = "active"
    }

    /** Admin revocation: the device reads "revoked" and its sessions end. */
    @Synchronized
    fun revoke(deviceId: String) {
        val d = devices[deviceId] ?: throw IllegalArgumentException("unknown device $deviceId")
        d.status = "revoked"
        sessions.values.removeIf { it.deviceId == deviceId }
    }

    /** Drops the device altogether: the backend no longer knows it (404). */
    @Synchronized
    fun forget(deviceId: String) {
        devices.remove(deviceId) ?: throw IllegalArgumentException("unknown device $deviceId")
        sessions.values.removeIf { it.deviceId == deviceId }
    }

    /**
     * Re-binds [deviceId] to another approval key (as if it had been re-enrolled elsewhere): the
     * phone's own signatures then genuinely fail to verify.
     */
    @Synchronized
    fun replaceApprovalKey(deviceId: String, spki: ByteArray) {
        val d = devices[deviceId] ?: throw IllegalArgumentException("unknown device $deviceId")
        requireNotNull(BackendCrypto.p256Key(spki)) { "not a P-256 SPKI" }
        d.approvalSpki = spki
    }

    /** Ends every session token (of [deviceId], or all): the next call under one gets 401. */
    @Synchronized
    fun expireSessions(deviceId: String? = null) {
        sessions.values.filter { deviceId == null || it.deviceId == deviceId }.forEach { it.expiresAt = Instant.EPOCH }
    }

    /** True while [token] is a live session token. */
    @Synchronized
    fun isSessionValid(token: String): Boolean = sessions[token]?.let { it.expiresAt.isAfter(now()) } ?: false

    /**
     * Puts a policy review up for [deviceId] (null: every device). The document is built from the
     * scope and [rules] (a JSON array) unless [document] is given (e.g. malformed); the served
     * digest is the one computed here unless [servedDigest] is given (e.g. one that does not match).
     */
    @Synchronized
    fun addPolicyReview(
        deviceId: String? = null,
        policyId: String = "pol_" + nextSerial(),
        policyVersion: Long = 1,
        descriptorVersion: Long = 1,
        rules: String = SAMPLE_RULES,
        document: String? = null,
        servedDigest: String? = null,
        createdBy: String = DEFAULT_USER,
        createdAt: Instant = now(),
        initiatedBy: String? = null,
    ): PolicyReviewRecord {
        val doc = document ?: buildJsonObject {
            put("org_id", orgId)
            put("policy_id", policyId)
            put("version", policyVersion)
            put("rules", Json.parseToJsonElement(rules))
        }.toString()
        val digest = BackendCrypto.b64(BackendCrypto.policySigningDigest(doc, orgId, policyId, policyVersion, descriptorVersion))
        val r = PolicyReviewRecord(
            policyId, orgId, policyVersion, descriptorVersion, doc, digest, servedDigest ?: digest,
            deviceId, createdBy, createdAt, initiatedBy,
        )
        reviews.removeIf { it.policyId == policyId }
        reviews += r
        return r
    }

    @Synchronized fun policyApprovals(): List<PolicyApproval> = policyApprovals.toList()

    /**
     * Puts a withdrawal up for approval by the org's devices. [amount] is in whole units of [asset]
     * ([decimals] places to base units); [initiatedBy] is a device id.
     */
    @Synchronized
    fun addWithdrawal(
        asset: String = "ETH",
        amount: String = "1.5",
        toAddress: String = "0x8ba1f109551bD432803012645Ac136ddd64DBA72",
        chainId: Long = 1,
        decimals: Int = 18,
        fromVault: String = "vault_treasury",
        policyVersion: Long = 1,
        dstAddressType: String = "whitelisted",
        createdAt: Instant? = null,
        initiatedBy: String? = null,
        id: String = "tx_" + nextSerial(),
    ): Withdrawal {
        // Left to the backend, each new withdrawal is strictly newer than the last (second precision).
        val created = createdAt ?: maxOf(now(), lastWithdrawalAt.plusSeconds(1))
        lastWithdrawalAt = maxOf(lastWithdrawalAt, created)
        val baseUnits = BigDecimal(amount).movePointRight(decimals).toBigIntegerExact().toString()
        val w = Withdrawal(id, chainId, asset, amount, baseUnits, toAddress, fromVault, policyVersion, dstAddressType, created, initiatedBy)
        withdrawals[id] = w
        return w
    }

    @Synchronized fun withdrawal(id: String): Withdrawal? = withdrawals[id]
    @Synchronized fun decisions(): List<Decision> = decisions.toList()

    /** Every push token POSTed for [deviceId], in order (one entry a POST that was accepted). */
    @Synchronized fun pushTokens(deviceId: String): List<String> = pushPosts.filter { it.deviceId == deviceId }.map { it.token }
    @Synchronized fun activationRechecks(): List<ActivationRecheckRecord> = rechecks.toList()

    /** Opens a signing session for withdrawal [txId] (for [deviceId], or any signer). */
    @Synchronized
    fun openSigningSession(txId: String, deviceId: String? = null): SigningSession {
        require(withdrawals.containsKey(txId)) { "unknown withdrawal $txId" }
        val s = SigningSession("sess_" + BackendCrypto.randomToken(12), txId, deviceId)
        signingSessions[s.id] = s
        return s
    }

    @Synchronized fun signingSession(id: String): SigningSession? = signingSessions[id]
    @Synchronized fun signingSessions(): List<SigningSession> = signingSessions.values.toList()

    /** Records the outcome of a signing session ("completed" or "failed") for its withdrawal. */
    @Synchronized
    fun recordSigningOutcome(sessionId: String, status: String) {
        val s = signingSessions[sessionId] ?: throw IllegalArgumentException("unknown session $sessionId")
        s.status = status
    }

    // ── HTTP ────────────────────────────────────────────────────────────────────────────────────

    private class Refused(val status: Int, val code: String, override val message: String) : Exception(message)

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: request.path.orEmpty().substringBefore('?')
        if (path.startsWith("/api/v1/ws/cosigner")) return relay.upgrade(request)
        val response = try {
            synchronized(this) { route(request.method.orEmpty(), path.trim('/').split('/'), request) }
        } catch (e: Refused) {
            error(e.status, e.code, e.message)
        } catch (e: Exception) {
            error(500, "internal", e.toString())
        }
        // One request a connection, so a restarted stand-in never meets a stale pooled socket.
        return response.setHeader("Connection", "close")
    }

    private fun route(method: String, s: List<String>, req: RecordedRequest): MockResponse {
        fun on(m: String, block: () -> MockResponse): MockResponse =
            if (method == m) block() else throw Refused(405, "method_not_allowed", "$method not allowed here")
        return when {
            s == listOf("devices", "enroll") -> on("POST") { enrollOrNonce(req) }
            s.size == 2 && s[0] == "devices" -> on("GET") { deviceStatus(s[1]) }
            s.size == 4 && s[0] == "devices" && s[2] == "session" && s[3] == "nonce" -> on("POST") { sessionNonce(s[1]) }
            s.size == 3 && s[0] == "devices" && s[2] == "session" -> on("POST") { mintSession(s[1], req) }
            s.size == 3 && s[0] == "devices" && s[2] == "push_token" -> on("POST") { pushToken(s[1], req) }
            s.size == 4 && s[0] == "devices" && s[2] == "activation" && s[3] == "nonce" -> on("POST") { activationNonce(s[1]) }
            s.size == 4 && s[0] == "devices" && s[2] == "activation" && s[3] == "attest" -> on("POST") { activationAttest(s[1], req) }
            s == listOf("tap", "publish_reviews") -> on("GET") { listReviews(req) }
            s.size == 4 && s[0] == "tap" && s[1] == "publish" && s[3] == "approve" -> on("POST") { approvePolicy(s[2], req) }
            s == listOf("transactions", "approval_queue") -> on("GET") { queue(req) }
            s.size == 3 && s[0] == "transactions" && s[2] == "challenge" -> on("GET") { challenge(s[1], req) }
            s.size == 3 && s[0] == "transactions" && (s[2] == "approve" || s[2] == "reject") ->
                on("POST") { decide(s[1], s[2] == "approve", req) }
            else -> throw Refused(404, "not_found", "no route for /${s.joinToString("/")}")
        }
    }

    // ── enrollment ──────────────────────────────────────────────────────────────────────────────

    /** POST /devices/enroll: a nonce request ({platform, approvalPublicKey}) or the enrollment. */
    private fun enrollOrNonce(req: RecordedRequest): MockResponse {
        val grant = pairingGrant(req)
        val body = jsonBody(req)
        return if (body.containsKey("attestation") || body.containsKey("nonce")) enroll(grant, body) else enrollNonce(grant, body)
    }

    private fun pairingGrant(req: RecordedRequest): PairingGrant {
        val token = bearer(req) ?: throw Refused(401, "unauthorized", "pairing token required")
        val g = pairings[token] ?: throw Refused(401, "invalid_pairing_token", "unknown pairing token")
        if (g.used) throw Refused(401, "invalid_pairing_token", "pairing token already used")
        if (!g.expiresAt.isAfter(now())) throw Refused(401, "invalid_pairing_token", "pairing token expired")
        return g
    }

    private fun enrollNonce(grant: PairingGrant, body: JsonObject): MockResponse {
        val platform = body.str("platform")
        val key = body.str("approvalPublicKey")
        if (platform.isNullOrBlank() || key.isNullOrBlank()) throw Refused(400, "bad_request", "platform and approvalPublicKey are required")
        BackendCrypto.unb64(key)?.let { BackendCrypto.p256Key(it) }
            ?: throw Refused(400, "invalid_public_key", "approvalPublicKey is not a P-256 SubjectPublicKeyInfo")
        val n = EnrollNonce(BackendCrypto.randomToken(), key, grant.token, now() + NONCE_TTL)
        enrollNonces[n.nonce] = n
        return ok(dataOf { put("nonce", n.nonce); put("expiresAt", iso(n.expiresAt)) })
    }

    private fun enroll(grant: PairingGrant, body: JsonObject): MockResponse {
        if (!enrollmentOpen) throw Refused(403, "enrollment_closed", "Enrollment is closed for this organisation")
        val platform = body.str("platform")
        val keyB64 = body.str("approvalPublicKey")
        val attestation = body.str("attestation")
        val nonce = body.str("nonce")
        if (platform.isNullOrBlank() || keyB64.isNullOrBlank() || attestation.isNullOrBlank() || nonce.isNullOrBlank()) {
            throw Refused(400, "bad_request", "platform, approvalPublicKey, attestation and nonce are required")
        }
        val spki = BackendCrypto.unb64(keyB64)?.takeIf { BackendCrypto.p256Key(it) != null }
            ?: throw Refused(400, "invalid_public_key", "approvalPublicKey is not a P-256 SubjectPublicKeyInfo")
        val issued = enrollNonces[nonce]
        if (issued == null || issued.pairingToken != grant.token || issued.approvalPublicKey != keyB64) {
            throw Refused(400, "invalid_nonce", "nonce was not issued for this key")
        }
        if (issued.used) throw Refused(400, "invalid_nonce", "nonce already used")
        if (!issued.expiresAt.isAfter(now())) throw Refused(400, "invalid_nonce", "nonce expired")
        issued.used = true

        val bundle = BackendCrypto.unb64(attestation)
            ?.let { runCatching { Json.parseToJsonElement(String(it, Charsets.UTF_8)).jsonObject }.getOrNull() }
            ?: throw Refused(400, "invalid_attestation", "attestation is not a base64 JSON bundle")
        if (!spki.contentEquals(BackendCrypto.unb64(bundle.str("spki")) ?: ByteArray(0))) {
            throw Refused(400, "invalid_attestation", "attestation does not carry the approval key")
        }
        if (bundle.str("nonce") != nonce) throw Refused(400, "invalid_attestation", "attestation does not carry the nonce")
        bundle.str("platform")?.let { if (it != platform) throw Refused(400, "invalid_attestation", "attestation platform mismatch") }
        if (bundle.str("playIntegrity").isNullOrBlank() || (bundle["keyAttestation"] as? JsonArray).isNullOrEmpty()) {
            throw Refused(400, "invalid_attestation", "attestation lacks integrity evidence")
        }

        val wrapping = body.str("wrappingPublicKey")?.let { w ->
            BackendCrypto.unb64(w)?.takeIf { BackendCrypto.p256Key(it) != null }
                ?: throw Refused(400, "invalid_public_key", "wrappingPublicKey is not a P-256 SubjectPublicKeyInfo")
        }
        grant.used = true
        // The device id is the party id of its approval key; re-enrolling that key replaces the record.
        val id = BackendCrypto.partyIdHex(spki)
        sessions.values.removeIf { it.deviceId == id }
        // The Play Integrity token is not verifiable here; the bundle's key and nonce binding is.
        val d = Device(id, platform, spki, wrapping, enrolledAt = now())
        devices[id] = d
        return json(201, dataOf { putDevice(d) })
    }

    private fun deviceStatus(id: String): MockResponse {
        val d = devices[id] ?: throw Refused(404, "not_found", "unknown device")
        return ok(dataOf { putDevice(d) })
    }

    // ── device session ──────────────────────────────────────────────────────────────────────────

    private fun liveDevice(id: String): Device {
        val d = devices[id] ?: throw Refused(404, "not_found", "unknown device")
        if (d.status == "revoked") throw Refused(403, "device_revoked", "this device has been revoked")
        return d
    }

    private fun sessionNonce(deviceId: String): MockResponse {
        liveDevice(deviceId)
        return issueNonce(sessionNonces, deviceId)
    }

    /** A one-time nonce for [deviceId], kept in [into] until [takeNonce] uses it up. */
    private fun issueNonce(into: MutableMap<String, DeviceNonce>, deviceId: String): MockResponse {
        val n = DeviceNonce(BackendCrypto.randomToken(), deviceId, now() + NONCE_TTL)
        into[n.nonce] = n
        return ok(dataOf { put("nonce", n.nonce); put("expiresAt", iso(n.expiresAt)) })
    }

    /** Uses up [nonce] if [from] issued it to [deviceId] and it is still fresh; else refuses with [status]. */
    private fun takeNonce(from: Map<String, DeviceNonce>, nonce: String, deviceId: String, status: Int) {
        val n = from[nonce]
        if (n == null || n.deviceId != deviceId || n.used || !n.expiresAt.isAfter(now())) {
            throw Refused(status, "invalid_nonce", "nonce unknown, used or expired")
        }
        n.used = true
    }

    private fun mintSession(deviceId: String, req: RecordedRequest): MockResponse {
        val d = liveDevice(deviceId)
        val body = jsonBody(req)
        val nonce = body.str("nonce") ?: throw Refused(400, "bad_request", "nonce is required")
        val sig = BackendCrypto.unb64(body.str("signatureB64"))
            ?: throw Refused(400, "bad_request", "signatureB64 (base64) is required")
        takeNonce(sessionNonces, nonce, deviceId, 401)
        if (!BackendCrypto.verifyDigest(d.approvalPublicKey, BackendCrypto.sessionDigest(nonce), sig)) {
            throw Refused(401, "invalid_signature", "signature does not verify against the enrolled key")
        }
        val s = newSession(deviceId)
        return ok(dataOf { put("token", s.token); put("expiresAt", iso(s.expiresAt)) })
    }

    private fun newSession(deviceId: String): SessionToken {
        val s = SessionToken("st_" + BackendCrypto.randomToken(), deviceId, now() + SESSION_TTL)
        sessions[s.token] = s
        return s
    }

    /** The device behind a live bearer session token. */
    private fun sessionDevice(req: RecordedRequest, needActive: Boolean = true): Device {
        val token = bearer(req) ?: throw Refused(401, "unauthorized", "bearer token required")
        val s = sessions[token]?.takeIf { it.expiresAt.isAfter(now()) }
            ?: throw Refused(401, "unauthorized", "unknown or expired session token")
        val d = devices[s.deviceId] ?: throw Refused(401, "unauthorized", "unknown device")
        if (d.status == "revoked") throw Refused(403, "device_revoked", "this device has been revoked")
        if (needActive && d.status != "active") throw Refused(403, "device_not_active", "this device is not active yet")
        return d
    }

    private fun pushToken(deviceId: String, req: RecordedRequest): MockResponse {
        val d = sessionDevice(req, needActive = false)
        if (d.id != deviceId) throw Refused(403, "forbidden", "token does not belong to this device")
        val body = jsonBody(req)
        val token = body.str("pushToken")?.takeIf { it.isNotBlank() } ?: throw Refused(400, "bad_request", "pushToken is required")
        d.pushToken = token
        pushPosts += PushTokenPost(d.id, token)
        return ok(dataOf { put("deviceId", d.id); put("pushToken", token) })
    }

    // ── activation recheck ──────────────────────────────────────────────────────────────────────

    private fun activationNonce(deviceId: String): MockResponse {
        val d = liveDevice(deviceId)
        if (d.status != "active") throw Refused(403, "device_not_active", "this device is not active yet")
        return issueNonce(activationNonces, deviceId)
    }

    private fun activationAttest(deviceId: String, req: RecordedRequest): MockResponse {
        val d = liveDevice(deviceId)
        val body = jsonBody(req)
        val nonce = body.str("nonce") ?: throw Refused(400, "bad_request", "nonce is required")
        val attestation = body.str("attestation") ?: throw Refused(400, "bad_request", "attestation is required")
        takeNonce(activationNonces, nonce, deviceId, 400)
        val digest = BackendCrypto.activationDigest(nonce, d.approvalSpkiB64, d.wrappingSpkiB64.orEmpty())
        if (attestation != BackendCrypto.expectedIntegrityAssertion(digest)) {
            throw Refused(400, "invalid_attestation", "assertion does not match this device's keys and nonce")
        }
        rechecks += ActivationRecheckRecord(deviceId)
        return ok(dataOf { put("status", "verified") })
    }

    // ── policy co-sign ──────────────────────────────────────────────────────────────────────────

    private fun reviewsFor(d: Device): List<PolicyReviewRecord> =
        reviews.filter { r ->
            (r.deviceId == null || r.deviceId == d.id) && policyApprovals.none { it.policyId == r.policyId && it.deviceId == d.id }
        }

    private fun listReviews(req: RecordedRequest): MockResponse {
        val d = sessionDevice(req)
        val list = reviewsFor(d).map { r ->
            buildJsonObject {
                put("policyId", r.policyId)
                put("orgId", r.orgId)
                put("policyVersion", r.policyVersion)
                put("descriptorVersion", r.descriptorVersion)
                put("document", r.document)
                put("digest", r.servedDigest)
                put("createdBy", r.createdBy)
                put("createdAt", iso(r.createdAt))
                put("initiatedByMe", r.initiatedBy == d.id)
            }
        }
        return ok(buildJsonObject { put("data", JsonArray(list)) })
    }

    private fun approvePolicy(policyId: String, req: RecordedRequest): MockResponse {
        val d = sessionDevice(req)
        val r = reviews.firstOrNull { it.policyId == policyId && (it.deviceId == null || it.deviceId == d.id) }
            ?: throw Refused(404, "not_found", "no review $policyId for this device")
        if (policyApprovals.any { it.policyId == policyId && it.deviceId == d.id }) {
            throw Refused(409, "already_approved", "this device already approved $policyId")
        }
        val sig = BackendCrypto.unb64(jsonBody(req).str("signature")) ?: throw Refused(400, "bad_request", "signature (base64) is required")
        val digest = BackendCrypto.unb64(r.digest)!!
        if (!BackendCrypto.verifyDigest(d.approvalPublicKey, digest, sig)) {
            throw Refused(400, "invalid_signature", "signature does not verify over the policy digest")
        }
        policyApprovals += PolicyApproval(policyId, d.id, BackendCrypto.b64(sig))
        return ok(dataOf { put("policyId", policyId); put("status", "approved") })
    }

    // ── withdrawals ─────────────────────────────────────────────────────────────────────────────

    private fun decisionOf(txId: String, deviceId: String): Decision? =
        decisions.lastOrNull { it.txId == txId && it.deviceId == deviceId }

    private fun queue(req: RecordedRequest): MockResponse {
        val d = sessionDevice(req)
        val list = withdrawals.values.map { w ->
            val decided = decisionOf(w.id, d.id) != null
            buildJsonObject {
                put("id", w.id)
                put("operation", "withdrawal")
                put("chainId", w.chainId)
                put("assetSymbol", w.asset)
                put("amount", w.amount)
                put("toAddress", w.toAddress)
                put("dstAddressType", w.dstAddressType)
                put("createdAt", iso(w.createdAt))
                put("initiatedByMe", w.initiatedBy == d.id)
                put("canApprove", !decided && w.status == "pending")
                put("decided", decided)
            }
        }
        return ok(buildJsonObject { put("data", JsonArray(list)) })
    }

    private fun challenge(txId: String, req: RecordedRequest): MockResponse {
        val d = sessionDevice(req)
        val w = withdrawals[txId] ?: throw Refused(404, "not_found", "unknown transaction")
        if (decisionOf(txId, d.id) != null) throw Refused(409, "already_decided", "this device already decided $txId")
        val nonce = BackendCrypto.randomToken()
        val expiresAt = now() + NONCE_TTL
        val fields = mapOf<String, Any>(
            "tx_id" to w.id,
            "chain_id" to w.chainId,
            "asset" to w.asset,
            "amount_base_units" to w.amountBaseUnits,
            "to_address" to w.toAddress,
            "from_vault" to w.fromVault,
            "policy_version" to w.policyVersion,
            "nonce" to nonce,
            "expires_at" to iso(expiresAt),
            "domain" to "127.0.0.1:$port",
        )
        challenges += Challenge(txId, d.id, fields, expiresAt)
        return ok(dataOf {
            fields.forEach { (k, v) -> if (v is Long) put(k, v) else put(k, v.toString()) }
        })
    }

    private fun decide(txId: String, approve: Boolean, req: RecordedRequest): MockResponse {
        val d = sessionDevice(req)
        val w = withdrawals[txId] ?: throw Refused(404, "not_found", "unknown transaction")
        val body = jsonBody(req)
        if (body.str("deviceId") != d.id) throw Refused(403, "forbidden", "deviceId does not match the session")
        if (decisionOf(txId, d.id) != null) throw Refused(409, "already_decided", "this device already decided $txId")
        val sig = BackendCrypto.unb64(body.str("signature")) ?: throw Refused(400, "bad_request", "signature (base64) is required")
        val assertion = body.str("integrityAssertion") ?: throw Refused(400, "bad_request", "integrityAssertion is required")
        val open = challenges.filter { it.txId == txId && it.deviceId == d.id && !it.used && it.expiresAt.isAfter(now()) }
        if (open.isEmpty()) throw Refused(409, "no_challenge", "no open challenge for this transaction; fetch a new one")
        // The signature names no nonce: it must verify over the digest of one challenge issued here.
        val (c, digest) = open.asReversed().map { it to BackendCrypto.approvalDigest(it.fields) }
            .firstOrNull { (_, dg) -> BackendCrypto.verifyDigest(d.approvalPublicKey, dg, sig) }
            ?: throw Refused(400, "invalid_signature", "signature does not verify over the challenge")
        if (assertion != BackendCrypto.expectedIntegrityAssertion(digest)) {
            throw Refused(400, "invalid_integrity", "integrity assertion does not match the challenge")
        }
        c.used = true
        val decision = if (approve) "approved" else "rejected"
        decisions += Decision(txId, d.id, decision, BackendCrypto.b64(sig), BackendCrypto.b64(digest))
        w.status = decision
        return ok(dataOf { put("txId", txId); put("decision", decision) })
    }

    // ── helpers ─────────────────────────────────────────────────────────────────────────────────

    private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    private fun iso(t: Instant): String = t.truncatedTo(ChronoUnit.SECONDS).toString()
    @Synchronized private fun nextSerial(): Int = ++serial

    private fun bearer(req: RecordedRequest): String? =
        req.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()?.ifEmpty { null }

    private fun jsonBody(req: RecordedRequest): JsonObject = try {
        Json.parseToJsonElement(req.body.readUtf8()).jsonObject
    } catch (_: Exception) {
        throw Refused(400, "bad_request", "body is not a JSON object")
    }

    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun kotlinx.serialization.json.JsonObjectBuilder.putDevice(d: Device) {
        put("id", d.id)
        put("platform", d.platform)
        put("status", d.status)
        put("attestationOk", false)
        d.signerNodeId?.let { put("signerNodeId", it) }
        put("enrolledAt", iso(d.enrolledAt))
    }

    private fun dataOf(block: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): JsonElement =
        buildJsonObject { put("data", buildJsonObject(block)) }

    private fun ok(body: JsonElement): MockResponse = json(200, body)

    private fun json(status: Int, body: JsonElement): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(status: Int, code: String, message: String): MockResponse =
        json(status, buildJsonObject { put("error", buildJsonObject { put("code", code); put("message", message) }) })
}
