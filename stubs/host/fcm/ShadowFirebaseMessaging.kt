// STAND-IN for Google's FCM token service: FirebaseMessaging.getInstance().getToken() answers with
// a registration token that this stand-in issued for the device; Fcm.rotate() issues a new one (as
// FCM does now and then; a test then hands it to the app's service with onNewToken, as FCM would).
// No FirebaseApp is needed. A new token per test.
// Register: robolectric.properties `shadows=fcm.ShadowFirebaseMessaging`.
package fcm

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.security.SecureRandom
import java.util.Base64
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow

/** The token service. */
object Fcm {
    private var current: String? = null

    /** How many times the app asked for the token. */
    @Volatile
    var requests = 0
        internal set

    /** The device's token, issued on first request. */
    @Synchronized
    fun token(): String = current ?: issue()

    /** Replaces the device's token with a new one and returns it. */
    @Synchronized
    fun rotate(): String = issue()

    @Synchronized
    internal fun forget() {
        current = null
        requests = 0
    }

    private fun issue(): String {
        val bytes = ByteArray(48).also(SecureRandom()::nextBytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).also { current = it }
    }
}

@Implements(FirebaseMessaging::class, isInAndroidSdk = false)
class ShadowFirebaseMessaging {
    @Implementation
    fun getToken(): Task<String> {
        Fcm.requests++
        return Tasks.forResult(Fcm.token())
    }

    companion object {
        private var instance: FirebaseMessaging? = null

        @JvmStatic
        @Implementation
        @Synchronized
        fun getInstance(): FirebaseMessaging =
            instance ?: Shadow.newInstanceOf(FirebaseMessaging::class.java).also { instance = it }

        @JvmStatic
        @Resetter
        fun reset() {
            instance = null
            Fcm.forget()
        }
    }
}
