package com.soldedor.optitor.cosigner.push

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.soldedor.optitor.cosigner.MainActivity

/**
 * Receives FCM pushes: approval alerts, activity notices, and wake pushes. A wake push is
 * parsed into a WakePayload and handed to MainActivity.
 */
class CosignerMessagingService : FirebaseMessagingService() {

    /**
     * Order matters: approval, then notice, then wake. Each parser keys on "type", and the first
     * match returns.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // Approval alert - notify this device's owner that a queued action is waiting
        ApprovalNotifications.fromData(message.data)?.let { approval ->
            Log.i(TAG, "approval push kind=${approval.kind}")
            ApprovalNotifications.show(this, approval)
            return
        }
        // Activity notice - a passkey removal, policy activation, or a request/withdrawal decided
        ApprovalNotifications.noticeFromData(message.data)?.let { notice ->
            Log.i(TAG, "notice push kind=${notice.kind}")
            ApprovalNotifications.showNotice(this, notice)
            return
        }
        // Any push that is neither an approval nor a notice, including unknown types, ends up
        // here.
        val payload = WakePush.parse(message.data) ?: run {
            // Logs only the key names, never the values.
            Log.w(TAG, "ignoring wake push: missing session_id/tx_id (data=${message.data.keys})")
            return
        }
        Log.i(TAG, "wake push for session=${payload.sessionId} tx=${payload.txId}")
        wake(payload)
    }

    override fun onNewToken(token: String) {
        // Logs the length only, so the token itself stays out of logcat.
        Log.i(TAG, "fcm token rotated (len=${token.length})")
        // Re-register the rotated token
        PushTokens.registerIfPossible(this)
    }

    private fun wake(payload: WakePayload) {
        // Bring the app to the foreground. FLAG_ACTIVITY_NEW_TASK is required to start an
        // activity from a service; SINGLE_TOP reuses an instance already on top. From the
        // background the platform blocks that start, so the wake goes out as a full-screen
        // notification with the same intent instead.
        val intent = Intent(this, MainActivity::class.java).apply {
            // No CLEAR_TOP here, unlike the approval taps, so activities above MainActivity are
            // left in place.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            action = ACTION_WAKE
            putExtra(EXTRA_SESSION_ID, payload.sessionId)
            putExtra(EXTRA_TX_ID, payload.txId)
        }
        val process = RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }
        if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            startActivity(intent)
        } else {
            ApprovalNotifications.showWake(this, payload.sessionId.hashCode(), intent)
        }
    }

    companion object {
        private const val TAG = "CosignerFCM"

        const val ACTION_WAKE = "com.soldedor.optitor.cosigner.WAKE"
        const val EXTRA_SESSION_ID = "session_id"
        const val EXTRA_TX_ID = "tx_id"

        /** Recover a pending wake from the activity's launch intent (cold start or new intent). */
        fun fromIntent(intent: Intent?): WakePayload? {
            // Only intents built by wake() carry ACTION_WAKE, and both ids must be non-empty.
            if (intent == null || intent.action != ACTION_WAKE) return null
            val sessionId = intent.getStringExtra(EXTRA_SESSION_ID).orEmpty()
            val txId = intent.getStringExtra(EXTRA_TX_ID).orEmpty()
            return if (sessionId.isEmpty() || txId.isEmpty()) null else WakePayload(sessionId, txId)
        }
    }
}
