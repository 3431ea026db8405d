/*
 * Opens a WebSocket to a cosigner endpoint, proves the device's identity by signing a server
 * nonce, and then exposes the socket as a PumpTransport. connect registers a listener whose first
 * text frame must be a challenge. The listener answers it with an auth frame and completes a
 * deferred that connect suspends on. After auth, text and binary frames both feed one buffered
 * channel, which incoming drains. If the socket fails or closes before auth, the deferred
 * completes exceptionally, so connect throws.
 */
package com.soldedor.optitor.cosigner.transport

import android.util.Log
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class CosignerSocket(
    baseUrl: String,
    private val client: OkHttpClient,
    private val deviceId: String,
    private val nonceSigner: suspend (nonce: ByteArray) -> ByteArray,
    private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true },
) {
    private val wsUrl: String = baseUrl.trimEnd('/')
        .replaceFirst("https://", "wss://")
        .replaceFirst("http://", "ws://") + WireConstants.WS_PATH

    /** Performs the handshake; callers MUST call [PumpTransport.close] (or catch). */
    suspend fun connect(): PumpTransport {
        // Decouples OkHttp's listener thread from the collector. When the buffer is full,
        // trySendBlocking blocks that thread, which stops further reads.
        val inbound = Channel<ByteArray>(Channel.BUFFERED)
        val handshakeDone = CompletableDeferred<WebSocket>()

        val request = Request.Builder().url(wsUrl).build()
        val listener = object : WebSocketListener() {
            // Handshake is two text frames (challenge, auth); after that every frame
            // is a relayed payload.
            private var authed = false

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (!authed) {
                    // Malformed JSON yields null, which falls through to the cancel-and-fail path
                    // below.
                    val challenge = runCatching { json.decodeFromString(ChallengeFrame.serializer(), text) }.getOrNull()
                    if (challenge?.type == WireConstants.TYPE_CHALLENGE && challenge.nonce.isNotEmpty()) {
                        // Sign nonce UTF-8 text bytes → standard-base64.
                        runBlocking {
                            try {
                                val sig = nonceSigner(challenge.nonce.toByteArray(Charsets.UTF_8))
                                val sigB64 = Base64.getEncoder().encodeToString(sig)
                                webSocket.send(json.encodeToString(AuthFrame.serializer(), AuthFrame(WireConstants.TYPE_AUTH, deviceId, sigB64)))
                                authed = true
                                handshakeDone.complete(webSocket)
                            } catch (e: Throwable) {
                                // Cancelling drops the connection without a close handshake, so an
                                // unauthenticated socket is never left open.
                                webSocket.cancel()
                                handshakeDone.completeExceptionally(e)
                            }
                        }
                        return
                    }
                    webSocket.cancel()
                    handshakeDone.completeExceptionally(
                        IllegalStateException("cosigner: expected challenge, got: $text"),
                    )
                    return
                }
                // Post-auth text frames are converted to UTF-8 bytes, so text and binary payloads
                // share one channel.
                inbound.trySendBlocking(text.toByteArray(Charsets.UTF_8))
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Binary frames arriving before auth are dropped silently.
                if (authed) inbound.trySendBlocking(bytes.toByteArray())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // A normal close ends every incoming flow without an error.
                inbound.close()
                if (!handshakeDone.isCompleted) {
                    handshakeDone.completeExceptionally(
                        IllegalStateException("cosigner: socket closed during handshake ($code $reason)"),
                    )
                }
                // Replies with 1000 to complete the close handshake the peer started.
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Log the failure, close the inbound stream and fail the in-flight handshake.
                Log.w(TAG, "ws/cosigner failure", t)
                // Closing with the cause makes collectors see t, not a normal end.
                inbound.close(t)
                if (!handshakeDone.isCompleted) handshakeDone.completeExceptionally(t)
            }
        }

        val ws = client.newWebSocket(request, listener)
        // Suspends until the listener signs and sends auth, or throws the handshake's failure.
        val websocket = handshakeDone.await() // throws if handshake fails

        return object : PumpTransport {
            override suspend fun send(frameJson: ByteArray) {
                // Frames are sent as TEXT frames.
                val text = String(frameJson, Charsets.UTF_8)
                // send returns false when the socket is closing or the frame was not accepted.
                if (!websocket.send(text)) {
                    throw IOException("cosigner ws: outbound frame rejected (socket closing or send buffer full)")
                }
            }

            override fun incoming(): Flow<ByteArray> = callbackFlow {
                // All flows drain the one inbound channel, so each frame reaches only one
                // collector. send suspends while the collector is behind, so no frame is dropped.
                for (m in inbound) send(m)
                // Reached only when inbound closes normally; a close with a cause makes the loop
                // rethrow it instead.
                channel.close()
            }

            override fun close() {
                ws.close(1000, null)
                // Closing the channel here ends collectors at once, without waiting for onClosing.
                inbound.close()
            }
        }
    }

    companion object {
        private const val TAG = "CosignerSocket"
    }
}
