/*
 * Drives the woman's side of a paid voice call in the app under Robolectric, while a SecondClient
 * plays the man against the same backend. Each test gets a ringing call from incomingCall, which
 * matches the two in a chat and then has the man place the call through ring. Tests that go on to
 * talk use answer to bring both sides into the media. Tests act on the screen through AppFlows and
 * check the result in the backend's calls, users and tokens, with some reads and writes
 * synchronized on the backend. The init block grants microphone, camera and notification
 * permissions, so a test that needs one refused must deny it itself.
 */
package app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.TestHost.backend
import app.feature.call.CallForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallFlowTest {
    /**
     * JUnit builds a fresh instance for each test, so the boot and the grants run before every
     * test. The grants let answering go ahead without a runtime prompt unless a test revokes one.
     */
    init {
        TestHost.boot()
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Declared after compose because property initializers run from top to bottom, and AppFlows
     * needs the rule already built.
     */
    private val flows = AppFlows(compose)

    /** The woman signs in, matches a paying man in the chat, and he calls her; returns him and the call. */
    private fun incomingCall(): Pair<SecondClient, Long> {
        val mobile = flows.availableWoman()
        val man = SecondClient().signUp("male", "听风")
        // The tests below expect this credit to leave the man with 60 coins before any call is
        // billed.
        backend.creditFirstPackage(man.mobile)
        man.invite(backend.user(mobile)!!.id)
        flows.waitFor("有人想认识你，愿意聊聊吗？")
        flows.tap("认识一下")
        // The chat's input hint 说点什么… shows once the match has opened the conversation.
        flows.waitFor("说点什么…", timeoutMillis = 15_000)
        return man to ring(man)
    }

    /** The man calls her in their chat; returns the call once she sees it ringing. */
    private fun ring(man: SecondClient): Long {
        // The man has exactly one conversation at this point, and single throws otherwise. Moshi
        // reads JSON numbers as Double, hence the cast followed by toLong.
        val conversationId = (man.conversations().single()["conversation_id"] as Double).toLong()
        // Placing a call takes two steps: first a quote for an audio call in this conversation,
        // then a call created from that quote's id.
        val quote = man.call("POST", "api/v1/calls/quotes", mapOf("conversation_id" to conversationId, "call_type" to "audio"))
        val call = man.call("POST", "api/v1/calls", mapOf("quote_id" to quote["quote_id"]))
        // Returns only once her screen shows the ringing text, so callers can tap an answer button
        // straight away.
        flows.waitFor("邀请你语音通话", timeoutMillis = 15_000)
        return (call["call_id"] as Double).toLong()
    }

    /** She answers, the man joins the media too, and the call screen shows. */
    private fun answer(man: SecondClient, callId: Long) {
        flows.tap("接听")
        // Waits until the backend records her answer (either status counts) before the man asks
        // for his join credential, so he only joins a call she has taken.
        flows.until(15_000) { backend.calls.single { it.id == callId }.status in setOf("accepted", "joining") }
        man.call("POST", "api/v1/calls/$callId/join-credential")
        // 挂断 appears only on the call screen, so this wait marks the call as set up on her side.
        flows.waitFor("挂断", timeoutMillis = 15_000)
    }

    @Test
    fun womanDeclinesAnIncomingCallAndStaysInTheChatUnbilled() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val (man, callId) = incomingCall()
            flows.tap("拒绝")
            flows.waitFor("说点什么…", timeoutMillis = 15_000)
            val call = backend.calls.single { it.id == callId }
            // Back in the chat, the call is rejected, nothing is charged, and his 60 coins are
            // untouched.
            assertEquals("rejected", call.status)
            assertEquals(0L, call.chargedCoins)
            assertEquals(60L, backend.user(man.mobile)!!.balance)
        }
    }

    @Test
    fun answeringWithTheMicrophoneDeniedLeavesTheCallUnjoinedWithAPermissionError() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val (_, callId) = incomingCall()
            // The microphone is revoked after the grant in init, so tapping 接听 makes the app ask
            // for it at runtime.
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).denyPermissions(Manifest.permission.RECORD_AUDIO)
            flows.tap("接听")
            // The flag is set inside onActivity because that block runs against the live activity.
            // The wait ends once the activity has issued any permission request.
            flows.until { var asked = false; scenario.onActivity { asked = shadowOf(it).lastRequestedPermission != null }; asked }
            // She denies on the call screen. The app hangs up and shows why until the ended call
            // takes her back to the chat, so the backend holds that hangup until the error is seen.
            flows.waitFor("挂断")
            // The denial and the wait for the error both run inside one synchronized block, and
            // leaving the block lets the held hangup go through.
            synchronized(backend) {
                scenario.onActivity {
                    val request = shadowOf(it).lastRequestedPermission
                    // Replays the last request with every permission marked denied, as the system
                    // dialog reports a refusal.
                    it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_DENIED })
                }
                flows.until { flows.screenTexts().any { it.contains("麦克风") && it.contains("权限") } }
            }
            // No one is in the call's joined set: she never joined, and the man never asked for a
            // credential.
            assertEquals(0, backend.calls.single { it.id == callId }.joined.size)
        }
    }

    @Test
    fun withCallNotificationsOffAnsweringFirstOffersGuidanceThenContinuesWithoutThem() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val (_, callId) = incomingCall()
            val app = ApplicationProvider.getApplicationContext<Application>()
            // With notifications turned off for the whole app, answering stops at the guidance
            // instead of joining.
            shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
            flows.tap("接听")
            flows.waitFor("开启通话通知")
            // The call waits on her choice before joining its media.
            val call = backend.calls.single { it.id == callId }
            assertTrue(call.joined.isEmpty())
            flows.tap("继续通话")
            // 继续通话 goes on without notifications, and the callee's id then appears in joined,
            // which is read under the backend's lock.
            flows.until(15_000) { synchronized(backend) { call.callee.id in call.joined } }
        }
    }

    @Test
    fun withTheOngoingCallChannelTurnedOffAnsweringOffersGuidance() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val (man, _) = incomingCall()
            val app = ApplicationProvider.getApplicationContext<Application>()
            flows.tap("接听")
            flows.waitFor("挂断", timeoutMillis = 15_000)
            // Android starts the service the app asked for; it posts the call on its channel.
            val service = Robolectric.buildService(CallForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            flows.tap("挂")
            flows.waitFor("说点什么…", timeoutMillis = 15_000)
            // Destroyed only after the hangup has returned her to the chat.
            service.destroy()
            // In the system settings she turns off the 通话中 category alone.
            app.getSystemService(NotificationManager::class.java)!!.notificationChannels
                .single { it.name == "通话中" }.importance = NotificationManager.IMPORTANCE_NONE
            // The man rings again in the same chat. With only that one channel off, answering
            // still leads to the guidance.
            ring(man)
            flows.tap("接听")
            flows.waitFor("开启通话通知")
        }
    }

    @Test
    fun losingTheSessionDuringACallEndsItLocallyAndReturnsToLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val (man, callId) = incomingCall()
            answer(man, callId)
            // While the call runs, the foreground service exposes the call's id in currentCallId.
            assertEquals(callId, app.feature.call.CallForegroundService.currentCallId)
            val woman = backend.calls.single { it.id == callId }.callee
            // Revokes every refresh token she holds and then expires access tokens, so the app's
            // next request fails and cannot be renewed.
            synchronized(backend) { backend.refreshTokens.values.filter { it.user.id == woman.id }.forEach { it.revoked = true } }
            backend.expireAccessTokens()
            flows.waitFor("登录 / 注册", timeoutMillis = 15_000)
            // The service clears the id once the call has ended locally.
            flows.until { app.feature.call.CallForegroundService.currentCallId == null }
        }
    }

    @Test
    fun womanAnswersAPaidVoiceCallHangsUpAndTheManIsBilled() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val (man, callId) = incomingCall()
            answer(man, callId)
            flows.until(15_000) { backend.calls.single { it.id == callId }.status == "connected" }
            // Waits until the call is connected, then sleeps a little over a second so there is
            // connected time to bill.
            Thread.sleep(1_100)
            flows.tap("挂")
            // The woman, who does not pay, goes back to the chat, where the call now shows.
            flows.waitFor("说点什么…", timeoutMillis = 15_000)
            // The chat gains an entry for the call that starts with 语音通话 · 时长.
            flows.until { flows.screenTexts().any { it.startsWith("语音通话 · 时长") } }
            val ended = backend.calls.single { it.id == callId }
            assertEquals("ended", ended.status)
            assertTrue(ended.chargedCoins > 0)
            // His balance falls by exactly the charge, starting from the 60 coins incomingCall
            // gave him.
            assertEquals(60L - ended.chargedCoins, backend.user(man.mobile)!!.balance)
        }
    }

    @Test
    fun anUnansweredIncomingCallStopsRingingAfterThirtySecondsAndReturnsToTheChat() {
        ActivityScenario.launch(MainActivity::class.java).use {
            incomingCall()
            val notifications = shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(android.app.NotificationManager::class.java))
            // While ringing, exactly one notification is posted: the incoming call alert.
            assertEquals(listOf("Veya 来电"), notifications.allNotifications.map { it.extras.getCharSequence("android.title").toString() })
            val rang = SystemClock.uptimeMillis()
            // The alert's watch gives up 30 seconds on; the app's clock moves a second at a time,
            // with time for each status check to come back, and no further than 45 seconds.
            compose.waitUntil(20_000) {
                val looper = shadowOf(Looper.getMainLooper())
                Thread.sleep(50)
                // idleFor moves SystemClock forward, so rang measures the emulated clock, not real
                // time. The 50 ms real sleep gives background replies time to arrive. Past 45
                // emulated seconds the looper only runs tasks already due, and the loop is capped
                // at 20 real seconds.
                if (SystemClock.uptimeMillis() - rang < 45_000) looper.idleFor(Duration.ofSeconds(1)) else looper.idle()
                "说点什么…" in flows.screenTexts()
            }
            // The ringing notification goes with it.
            assertTrue(notifications.allNotifications.isEmpty())
        }
    }

    @Test
    fun guidanceOpensTheNotificationSettingsAndTheCallGoesOnWhenSheComesBack() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val (_, callId) = incomingCall()
            val app = ApplicationProvider.getApplicationContext<Application>()
            val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
            notifications.setNotificationsEnabled(false)
            flows.tap("接听")
            flows.tap("前往设置")
            scenario.onActivity {
                // The guidance launches the system's app notification settings screen.
                assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(it).nextStartedActivityForResult.intent.action)
            }
            val call = backend.calls.single { it.id == callId }
            // The call stays unjoined while she is away in the settings.
            assertTrue(call.joined.isEmpty())
            // She turns notifications on in the settings app and comes back.
            notifications.setNotificationsEnabled(true)
            scenario.moveToState(Lifecycle.State.STARTED)
            // Stepping back through STARTED to RESUMED gives the activity the resume it would get
            // on her return. That return, with notifications now on, is what lets the call join.
            scenario.moveToState(Lifecycle.State.RESUMED)
            flows.until(15_000) { synchronized(backend) { call.callee.id in call.joined } }
        }
    }
}
