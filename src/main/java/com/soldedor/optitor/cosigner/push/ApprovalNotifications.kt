package com.soldedor.optitor.cosigner.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.soldedor.optitor.cosigner.MainActivity
import com.soldedor.optitor.cosigner.R

/**
 * Approval alerts - "you have a decision waiting", for the three queued-action kinds.
 * Distinct from wake pushes: those wake a paired vault's ceremony; these just notify the
 * phone's owner that a decision is waiting. Carries kind + ref_id over FCM data.
 */
object ApprovalNotifications {
    /**
     * Once a channel exists, ensureChannel skips it, so later edits to its name, importance or
     * description never reach phones that already have it.
     */
    const val CHANNEL_ID = "approvals"

    const val KIND_TRANSACTION = "transaction"
    const val KIND_APPROVAL_REQUEST = "approval_request"
    const val KIND_POLICY = "policy"

    const val EXTRA_KIND = "kind"
    const val EXTRA_REF_ID = "ref_id"
    const val ACTION_APPROVAL = "com.soldedor.optitor.cosigner.APPROVAL"

    /** Non-alarming body - just "something's waiting", never keys, addresses, or amounts. */
    fun body(kind: String): String = when (kind) {
        KIND_TRANSACTION -> "A withdrawal is waiting for your approval."
        // Both KIND_APPROVAL_REQUEST and any unrecognised kind get the generic admin-action text.
        KIND_POLICY -> "A policy change is waiting for your approval."
        else -> "An admin action is waiting for your approval."
    }

    /** Parse an approval push; null means not kind-addressed or not an approval push. */
    fun fromData(data: Map<String, String>): Approval? {
        // Only "approval" pushes match here; "notice" and untyped pushes return null so the caller
        // can try the other parsers.
        if (data["type"] != "approval") return null
        val kind = data["kind"].orEmpty()
        val refId = data["ref_id"].orEmpty()
        // A missing key and an empty value are treated alike; both kind and ref_id are required.
        return if (kind.isEmpty() || refId.isEmpty()) null else Approval(kind, refId)
    }

    /** Recover an approval from a notification-tap launch. */
    fun fromIntent(intent: Intent?): Approval? {
        intent ?: return null
        // This action is set only by show(), so these extras come from our own PendingIntent.
        if (intent.action == ACTION_APPROVAL) {
            val kind = intent.getStringExtra(EXTRA_KIND).orEmpty()
            val refId = intent.getStringExtra(EXTRA_REF_ID).orEmpty()
            return if (kind.isEmpty() || refId.isEmpty()) null else Approval(kind, refId)
        }
        // A tap from the notification tray delivers the FCM data as intent extras
        val extras = intent.extras ?: return null
        // Only these three keys are copied; getString yields null for absent or non-string extras,
        // which leaves the key out and makes fromData reject it.
        val data = buildMap {
            for (key in listOf("type", "kind", "ref_id")) {
                extras.getString(key)?.let { put(key, it) }
            }
        }
        return fromData(data)
    }

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Approvals",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description =
                        "Withdrawals, policy changes and admin actions waiting for your approval"
                }
            )
        }
        if (manager.getNotificationChannel(ACTIVITY_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    ACTIVITY_CHANNEL_ID,
                    "Activity",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description =
                        "What happened: a device removed, a policy made active, a request or withdrawal decided"
                }
            )
        }
    }

    const val ACTIVITY_CHANNEL_ID = "activity"

    data class Approval(val kind: String, val refId: String)

    /** A non-actionable activity alert delivered over FCM, such as a passkey removal or a
     *  policy activation. */
    data class Notice(val kind: String, val refId: String, val title: String, val body: String)

    /** Parse an activity notice push; null when it is not kind-addressed or missing text. */
    fun noticeFromData(data: Map<String, String>): Notice? {
        if (data["type"] != "notice") return null
        val kind = data["kind"].orEmpty()
        val title = data["title"].orEmpty()
        val body = data["body"].orEmpty()
        return if (kind.isEmpty() || title.isEmpty() || body.isEmpty()) null
        else Notice(kind, data["ref_id"].orEmpty(), title, body)
    }

    /** Show an activity notice; tapping it opens the app. Silent no-op without the permission. */
    fun showNotice(context: Context, notice: Notice) {
        if (!permitted(context)) return
        ensureChannel(context)
        val open = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // This one value is both the PendingIntent request code and the notification id, so a
        // repeat notice with the same kind and ref replaces the shown one. For kind "x" with an
        // empty ref it equals "x".hashCode(), which is the id an approval with refId "x" would
        // use.
        val reqCode = (notice.kind + notice.refId).hashCode()
        val contentIntent = PendingIntent.getActivity(
            context,
            reqCode,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The open intent carries no extras, so a tap just brings MainActivity up with nothing to
        // route.
        val notification = NotificationCompat.Builder(context, ACTIVITY_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(notice.title)
            .setContentText(notice.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notice.body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(reqCode, notification)
        } catch (_: SecurityException) {
            // Permission raced revoked between the check and the call - drop the alert
        }
    }

    /**
     * Before API 33 (TIRAMISU) posting needs no runtime permission, so this is always true there.
     */
    fun permitted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Show a signing wake that could not start the app from the background: full-screen where
     * the platform allows it, else heads-up; [open] is the wake intent. Silent no-op when
     * notifications aren't permitted.
     */
    fun showWake(context: Context, id: Int, open: Intent) {
        if (!permitted(context)) return
        ensureChannel(context)
        val contentIntent = PendingIntent.getActivity(
            context,
            id,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Signing requested")
            .setContentText("Your vault is waiting for this phone to co-sign.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setFullScreenIntent(contentIntent, true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (_: SecurityException) {
            // Permission raced revoked between the check and the call - drop the alert
        }
    }

    /** Show an approval alert. Silent no-op when notifications aren't permitted - it's a nudge. */
    fun show(context: Context, approval: Approval) {
        if (!permitted(context)) return
        ensureChannel(context)
        // SINGLE_TOP + CLEAR_TOP: tapping a second approval while one is open, or landing on an
        // already-open instance, delivers here instead of spawning a stacked MainActivity
        val open = Intent(context, MainActivity::class.java).apply {
            action = ACTION_APPROVAL
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(EXTRA_KIND, approval.kind)
            putExtra(EXTRA_REF_ID, approval.refId)
        }
        // The request code and the notification id share refId.hashCode(), so a repeat push for
        // one ref replaces its alert instead of stacking, whatever its kind.
        val contentIntent = PendingIntent.getActivity(
            context,
            approval.refId.hashCode(),  // distinct intent per ref so extras aren't collapsed away
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Approval needed")
            .setContentText(body(approval.kind))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(approval.refId.hashCode(), notification)
        } catch (_: SecurityException) {
            // Permission raced revoked between the check and the call - drop the alert
        }
    }
}
