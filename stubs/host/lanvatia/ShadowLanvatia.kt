// STAND-IN for the native side of lanvatia, the gomobile-bound MPC library (its Go code and JNI
// library are not served): Robolectric shadows of lanvatia.Lanvatia and lanvatia.Session whose
// @Implementation methods replace the natives the app reaches. Each native session is a StandInMpc
// (StandInMpc.kt) kept under a reference number, as gomobile keeps Go objects for their Java proxies.
// Registered in src/test/resources/robolectric.properties (shadows=..., instrumentedPackages=lanvatia.).
package stubs.lanvatia

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import lanvatia.Lanvatia
import lanvatia.Session
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(Lanvatia::class)
class ShadowLanvatia {
    companion object {
        @JvmStatic @Implementation
        fun _init() = Unit

        /** As gomobile does: the Session proxy's constructor asks the native side for a session. */
        @JvmStatic @Implementation
        fun newSession(cfgJSON: ByteArray, keyblob: ByteArray): Session = Session(cfgJSON, keyblob)
    }
}

@Implements(Session::class)
class ShadowSession {
    @RealObject
    private lateinit var real: Session

    companion object {
        private val refs = AtomicInteger(100)
        private val sessions = ConcurrentHashMap<Int, StandInMpc>()

        @JvmStatic @Implementation
        fun __NewSession(cfgJSON: ByteArray, keyblob: ByteArray): Int {
            val session = StandInMpc(cfgJSON, keyblob)
            return refs.incrementAndGet().also { sessions[it] = session }
        }

        /** How many sessions the app has started and not closed. */
        fun open(): Int = sessions.size
    }

    private fun native(): StandInMpc =
        sessions[ReflectionHelpers.getField<Int>(real, "refnum")] ?: throw MpcErrors.sessionClosed

    @Implementation fun nextOutbound(): ByteArray? = native().nextOutbound()

    @Implementation fun deliver(msgJSON: ByteArray) = native().deliver(msgJSON)

    @Implementation fun result(): ByteArray = native().result()

    @Implementation fun close() {
        sessions.remove(ReflectionHelpers.getField<Int>(real, "refnum"))?.close()
    }
}
