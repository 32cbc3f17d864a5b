/*
 * Drives one video call end to end through the app's Compose UI under Robolectric, against the
 * in-memory backend that TestHost serves. A signed-in man with a credited wallet opens a chat with
 * a woman and calls her. The woman is played over the API: she accepts the call and fetches a join
 * credential. The test then checks the snapshot uploads, the mute and camera-flip controls, and
 * that reporting the user ends the call before the UI returns to the chat.
 */
package app.feature.call

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.AppFlows
import app.MainActivity
import app.TestHost
import app.TestHost.backend
import app.creditFirstPackage
import com.tencent.trtc.TRTCCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoCallTest {
    init {
        TestHost.boot()
        // Robolectric's shadow application grants these permissions up front, so the app's checks
        // for microphone, camera and notifications find them already granted.
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val flows = AppFlows(compose)

    @Test
    fun aConnectedVideoCallUploadsSnapshotsAndReportingEndsIt() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = TestHost.newMobile()
            flows.signIn(mobile)
            flows.completeProfile(mobile, "male")
            backend.creditFirstPackage(mobile)
            val woman = flows.chatWithNewAvailableWoman()

            flows.tapUntil("视频", then = "确认并发起")
            flows.tapUntil("确认并发起", then = "等待对方响应")
            // The backend answers every request inside synchronized(this), so reading its lists
            // under the same lock avoids racing the server thread. The call is looked up only once
            // it exists and is ringing.
            flows.until(15_000) { synchronized(backend) { backend.calls.any { it.caller.mobile == mobile && it.status == "ringing" } } }
            val call = backend.calls.single { it.caller.mobile == mobile }
            // The woman accepts and then asks for her join credential. The test waits for
            // "connected" only after both calls.
            woman.call("POST", "api/v1/calls/${call.id}/response", mapOf("response" to "accept"))
            woman.call("POST", "api/v1/calls/${call.id}/join-credential")
            flows.until(15_000) { call.status == "connected" }
            // The moderation schedule samples the local camera while the video call is connected.
            flows.until(30_000) { synchronized(backend) { call.snapshots.isNotEmpty() } }
            // Every snapshot upload that was attempted succeeded, as well as at least one having
            // arrived.
            assertTrue(call.snapshotFailures.isEmpty())
            flows.tapUntil("麦", then = "已静音")
            val camera = TRTCCloud.sharedInstance(ApplicationProvider.getApplicationContext()).deviceManager
            flows.tap("翻")
            // The flip is checked on the TRTC device manager itself, not on any label in the UI.
            flows.until { !camera.isFrontCamera }
            flows.tap("举报并挂断")
            flows.tap("举报此用户")
            flows.tap("骚扰或令人不适")
            // The count is taken before the report is submitted, so the later size check proves
            // that the report added at least one snapshot of its own.
            val sampled = call.snapshots.size
            flows.tap("提交举报")
            flows.waitFor("举报已提交")
            // The report takes one more snapshot of the call, then hangs it up.
            flows.until(15_000) { call.status == "ended" }
            // Exactly one report exists for this man, and it is tied to this call's session id.
            assertEquals(call.id, backend.reports.single { it.action.user.mobile == mobile }.callSessionId)
            assertTrue(call.snapshots.size > sampled)
            flows.tapUntil("‹", then = "返回聊天")
            flows.tapUntil("返回聊天", then = "说点什么…")
        }
    }
}
