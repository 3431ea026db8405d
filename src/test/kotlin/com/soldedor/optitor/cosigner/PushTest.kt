/*
 * Tests the push path by calling CosignerMessagingService directly with RemoteMessage data maps,
 * then reading what the app did through Robolectric shadows: posted notifications come from the
 * NotificationManager shadow and started activities from the Application shadow. Token
 * registration is checked from the other end, in the backend's record of push-token POSTs, while
 * the main looper is run so Firebase's callbacks land. The last test checks the payload parsers
 * and Intent readers on their own, with no service. Notifications pile up within a test, so checks
 * pick out the one they want instead of assuming an empty tray.
 */
package com.soldedor.optitor.cosigner

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import com.soldedor.optitor.cosigner.Hosts.Companion.TIMEOUT
import com.soldedor.optitor.cosigner.Hosts.Companion.waitFor
import com.soldedor.optitor.cosigner.push.ApprovalNotifications
import com.soldedor.optitor.cosigner.push.ApprovalNotifications.Approval
import com.soldedor.optitor.cosigner.push.ApprovalNotifications.Notice
import com.soldedor.optitor.cosigner.push.CosignerMessagingService
import com.soldedor.optitor.cosigner.push.PushTokens
import com.soldedor.optitor.cosigner.push.WakePayload
import com.soldedor.optitor.cosigner.push.WakePush
import fcm.Fcm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 8: FCM pushes become notifications and wakes; the push token reaches the backend. */
@RunWith(AndroidJUnit4::class)
class PushTest {
    /**
     * Order 0 makes hosts the outer rule, set up before the compose rule and torn down after it;
     * the helpers below use both.
     */
    @get:Rule(order = 0) val hosts = Hosts()
    @get:Rule(order = 1) val rule = Hosts.composeRule()

    /**
     * Cast to Application because shadowOf on it gives the permission controls and the
     * started-activity list used below.
     */
    private val app get() = hosts.context as Application
    /**
     * A getter, so each read lists every notification posted so far, including ones posted after
     * an earlier read.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** FCM's part: start the service and hand it the message. */
    private fun service() = Robolectric.setupService(CosignerMessagingService::class.java)
    /**
     * Each delivery sets up a new service instance and passes it a message whose data map is
     * exactly the given pairs.
     */
    private fun deliver(vararg data: Pair<String, String>) =
        service().onMessageReceived(RemoteMessage.Builder("cosigner@fcm.googleapis.com").setData(mapOf(*data)).build())

    /** Waits, running the main looper, where Firebase delivers the token. */
    private fun until(condition: () -> Boolean) =
        rule.waitUntil(TIMEOUT) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** An Approver whose device session the app minted opening its policy queue. */
    private fun approverWithSession(): String {
        val id = hosts.approver(rule)
        // Opening the policy queue is the step that gets the device a session; the backend refuses
        // push-token POSTs without a live session token.
        rule.onNodeWithText("Policy approvals").performClick()
        hosts.authenticate(rule)
        // The empty-queue text shows the queue loaded, so the session exists before the test goes
        // on.
        waitFor(rule, "Nothing to approve")
        return id
    }

    /**
     * Two halves: an approval push and where its notification leads, then a wake push in the
     * foreground and in the background.
     */
    @Test
    fun approvalPushOpensItsApprovalAndWakePushStartsTheApp() {
        // Posting is gated on this permission; the third test shows nothing is posted while it is
        // denied.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val id = approverWithSession()
        // The review is addressed to this device with version 9, the number the opened approval
        // must show.
        hosts.backend.addPolicyReview(deviceId = id, policyId = "pol_9", policyVersion = 9)
        deliver("type" to "approval", "kind" to "policy", "ref_id" to "pol_9")
        // single fails unless the approval push posted exactly one notification.
        val shown = notifications.single()
        assertEquals(ApprovalNotifications.CHANNEL_ID, shown.channelId)
        assertEquals("Approval needed", shown.extras.getString(Notification.EXTRA_TITLE))
        val home = resumedActivity()
        // The home activity is finished so the screen checked next belongs to the activity
        // launched from the notification's content intent.
        rule.runOnUiThread { home.finish() }
        // savedIntent is the Intent wrapped in the notification's PendingIntent; launching it
        // plays the user's tap.
        ActivityScenario.launch<MainActivity>(shadowOf(shown.contentIntent).savedIntent)
        waitFor(rule, "Policy version 9")

        // nextStartedActivity pops one entry and gives null once the list is empty, so this drains
        // earlier starts and the next read returns only the wake's.
        while (shadowOf(app).nextStartedActivity != null) Unit
        // A message with session_id and tx_id and no type; in the foreground it starts
        // MainActivity straight away.
        deliver("session_id" to "sess_1", "tx_id" to "tx_1")
        val wake = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, wake.component?.className)
        assertEquals(CosignerMessagingService.ACTION_WAKE, wake.action)
        assertEquals(WakePayload("sess_1", "tx_1"), CosignerMessagingService.fromIntent(wake))

        // In the background the platform would block the start: the wake comes as a full-screen notification.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(RunningAppProcessInfo().apply {
            pid = Process.myPid()
            // Reporting this process at cached importance makes the app look backgrounded to the
            // service.
            importance = RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
        deliver("session_id" to "sess_2", "tx_id" to "tx_2")
        // This time no activity start is recorded.
        assertNull(shadowOf(app).nextStartedActivity)
        // The approval notification from the first half is still listed, so the wake's is picked
        // as the one carrying a full-screen intent.
        val fullScreen = shadowOf(notifications.single { it.fullScreenIntent != null }.fullScreenIntent).savedIntent
        assertEquals(WakePayload("sess_2", "tx_2"), CosignerMessagingService.fromIntent(fullScreen))
    }

    /**
     * The first token is posted once the device has a session; asking again for the same token
     * posts nothing, and a rotated token is posted and becomes the device's current one.
     */
    @Test
    fun pushTokenIsPostedOncePerToken() {
        val id = approverWithSession()
        val first = Fcm.token()
        // Equality with a one-element list also means the first token was posted only once.
        until { hosts.backend.pushTokens(id) == listOf(first) }
        // The same token again: asked for, not posted.
        val asked = Fcm.requests
        PushTokens.registerIfPossible(hosts.context, id)
        until { Fcm.requests > asked }

        val second = Fcm.rotate()
        service().onNewToken(second)
        until { second in hosts.backend.pushTokens(id) }
        // Two entries, not three: the re-registration of the unchanged token above added nothing.
        assertEquals(listOf(first, second), hosts.backend.pushTokens(id))
        // The device record keeps the last token posted.
        assertEquals(second, hosts.backend.device(id)!!.pushToken)
    }

    /**
     * With the permission denied, neither an approval nor a notice posts anything; once it is
     * granted, a notice posts on the activity channel and an unknown type posts nothing and starts
     * nothing.
     */
    @Test
    fun serviceRoutesByTypeAndPostsOnlyWhenPermitted() {
        val notice = arrayOf("type" to "notice", "kind" to "policy_active", "title" to "Policy live", "body" to "Version 2 is active")
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        deliver("type" to "approval", "kind" to "policy", "ref_id" to "pol_1")
        deliver(*notice)
        // Zero, though two messages of known types arrived.
        assertEquals(0, notifications.size)

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        deliver(*notice)
        // An unknown type: the single below proves it posted nothing, and the last assert proves
        // it started nothing.
        deliver("type" to "something", "kind" to "x")
        val shown = notifications.single()
        assertEquals(ApprovalNotifications.ACTIVITY_CHANNEL_ID, shown.channelId)
        assertEquals("Policy live", shown.extras.getString(Notification.EXTRA_TITLE))
        // The body is read as a CharSequence, then compared as a String.
        assertEquals("Version 2 is active", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * Each parser gives null, not a partial value, when a required field is missing or empty.
     */
    @Test
    fun parsersNeedEveryField() {
        val approval = mapOf("type" to "approval", "kind" to "policy", "ref_id" to "p1")
        assertEquals(Approval("policy", "p1"), ApprovalNotifications.fromData(approval))
        // Without type the approval data is rejected, even though kind and ref_id are present.
        assertNull(ApprovalNotifications.fromData(approval - "type"))
        assertNull(ApprovalNotifications.fromData(approval - "ref_id"))
        // An empty kind counts the same as a missing one.
        assertNull(ApprovalNotifications.fromData(approval + ("kind" to "")))

        val notice = mapOf("type" to "notice", "kind" to "k", "title" to "T", "body" to "B")
        // The Notice's second field comes out as an empty string here, since the data carries
        // nothing for it.
        assertEquals(Notice("k", "", "T", "B"), ApprovalNotifications.noticeFromData(notice))
        assertNull(ApprovalNotifications.noticeFromData(notice - "body"))
        assertNull(ApprovalNotifications.noticeFromData(notice + ("title" to "")))

        assertEquals(WakePayload("s", "t"), WakePush.parse(mapOf("session_id" to "s", "tx_id" to "t")))
        assertNull(WakePush.parse(mapOf("session_id" to "s")))
        assertNull(WakePush.parse(mapOf("session_id" to "", "tx_id" to "t")))

        // putExtra changes this same Intent and returns it, so the empty ref_id set on the next
        // line is overwritten by the one after.
        val tap = Intent(ApprovalNotifications.ACTION_APPROVAL).putExtra("kind", "policy")
        assertNull(ApprovalNotifications.fromIntent(tap.putExtra("ref_id", "")))
        assertEquals(Approval("policy", "p1"), ApprovalNotifications.fromIntent(tap.putExtra("ref_id", "p1")))
        // An Intent with no action whose extras carry the push's data keys is read like an
        // approval tap once ref_id is present.
        val tray = Intent().putExtra("type", "approval").putExtra("kind", "policy")
        assertNull(ApprovalNotifications.fromIntent(tray))
        assertEquals(Approval("policy", "p1"), ApprovalNotifications.fromIntent(tray.putExtra("ref_id", "p1")))
        assertNull(ApprovalNotifications.fromIntent(null))

        val wake = Intent(CosignerMessagingService.ACTION_WAKE).putExtra("session_id", "s")
        assertNull(CosignerMessagingService.fromIntent(wake))
        assertEquals(WakePayload("s", "t"), CosignerMessagingService.fromIntent(wake.putExtra("tx_id", "t")))
        // The right fields under another action give null, so the action is checked too.
        assertNull(CosignerMessagingService.fromIntent(Intent("other").putExtra("session_id", "s").putExtra("tx_id", "t")))
    }
}
