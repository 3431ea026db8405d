/*
 * Two signing rules are checked without UI. SigningViewModel fails with an enroll message when the
 * store holds no sealed share, and it does so before starting a session or connecting. SessionPump
 * keeps an outbound frame whose send threw, so a later run on another transport sends it. Both
 * tests call the suspend entry points directly under runBlocking.
 */
package com.soldedor.optitor.cosigner

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.soldedor.optitor.cosigner.push.WakePayload
import com.soldedor.optitor.cosigner.securelement.AndroidShareStore
import com.soldedor.optitor.cosigner.session.MpcSession
import com.soldedor.optitor.cosigner.session.SessionDescriptor
import com.soldedor.optitor.cosigner.session.SessionPump
import com.soldedor.optitor.cosigner.session.SigningPhase
import com.soldedor.optitor.cosigner.session.SigningViewModel
import com.soldedor.optitor.cosigner.session.TransportConnector
import com.soldedor.optitor.cosigner.transport.ProtoEnvelope
import com.soldedor.optitor.cosigner.transport.PumpTransport
import com.soldedor.optitor.cosigner.transport.RelayFrameCodec
import java.io.IOException
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Signing rules below the screen: no share, no ceremony; a frame whose send failed is not lost. */
@RunWith(AndroidJUnit4::class)
class SigningRulesTest {
    @Test
    fun withoutASealedShareSigningFailsAskingToEnroll() = runBlocking {
        // A store on the app's files directory that this test never seals into, so reading the
        // persisted share finds nothing.
        val store = AndroidShareStore(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, PassThrough)
        // Every collaborator except the descriptor throws if used, so any attempt to start a
        // session or connect fails with its own message; the descriptor asks for a share.
        val vm = SigningViewModel(
            store,
            { _, _ -> error("no session may start without a share") },
            object : TransportConnector { override suspend fun connect(): PumpTransport = error("no connect without a share") },
            { SessionDescriptor("{}".toByteArray(), needsShare = true) },
        ).apply { readSealedShare = { store.readPersisted() } }
        vm.run(WakePayload("sess", "tx"))
        // The run ends Failed, and its message asks to enroll first.
        assertEquals(SigningPhase.Failed, vm.state.value.phase)
        assertTrue(vm.state.value.message, vm.state.value.message!!.contains("enroll first"))
    }

    @Test
    fun pumpResendsAFrameWhoseSendFailed() = runBlocking {
        val frame = ProtoEnvelope("sess", "phone", "node", false, 1, "round-2".toByteArray()).marshal()
        // The session hands out this frame once and after that nextOutbound gives null, so a
        // resend can only come from the pump.
        val outbound = ArrayDeque(listOf(frame))
        val session = object : MpcSession {
            override fun nextOutbound(): ByteArray? = outbound.removeFirstOrNull()
            override fun deliver(frame: ByteArray) = Unit
            override fun result(): ByteArray = "result".toByteArray()
            override fun checkpoint(): ByteArray = ByteArray(0)
            override fun close() = Unit
        }
        // A dropping wire throws before recording anything, so sent lists only sends that
        // succeeded.
        class Wire(val drops: Boolean) : PumpTransport {
            val sent = mutableListOf<String>()
            override fun close() = Unit
            override fun incoming() = emptyFlow<ByteArray>()
            override suspend fun send(frameJson: ByteArray) {
                if (drops) throw IOException("socket closing")
                sent += String(frameJson)
            }
        }
        // The same pump runs both times and keeps the unsent frame between runs.
        val pump = SessionPump(session)
        assertTrue(runCatching { pump.run(Wire(drops = true)) }.exceptionOrNull() is IOException)
        val wire = Wire(drops = false)
        assertEquals("result", String(pump.run(wire)))
        // The second wire saw exactly the one frame, encoded as RelayFrameCodec encodes it.
        assertEquals(listOf(String(RelayFrameCodec().encode(frame))), wire.sent)
    }
}
