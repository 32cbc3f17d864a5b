package app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import app.TestHost.backend
import app.feature.call.AppVisibilityRegistry
import app.feature.call.IncomingCallLaunchRegistry
import app.feature.promotion.PendingAttribution
import app.feature.promotion.PendingAttributionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    private val app = TestHost.boot()

    @get:Rule
    val compose = createEmptyComposeRule()
    private val flows = AppFlows(compose)

    @Test
    fun aPromotionLinkBeforeLoginIsKeptAndHandedOverAtLogin() {
        // The token is 43 characters long: 6 for the prefix and 37 repeats.
        val token = "promo_" + "x".repeat(37)
        // The view intent is aimed explicitly at MainActivity before any account exists, so the
        // app must hold the token until a sign-in happens.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("com.example.aisocial.promotion://promotion/handoff?handoff=$token"))
            .setClassName(app, MainActivity::class.java.name)
        ActivityScenario.launch<MainActivity>(link).use {
            val mobile = TestHost.newMobile()
            flows.signIn(mobile)
            flows.waitFor("完成配置")
            // The backend user created by this sign-in carries exactly the token from the link.
            assertEquals(token, backend.user(mobile)!!.attributionToken)
            // Handed over once: the store no longer holds it.
            assertNull(runBlocking { PendingAttributionStore(app).read() })
        }
    }

    @Test
    fun aPromotionLinkOlderThanFifteenMinutesIsDropped() {
        val store = PendingAttributionStore(app)
        val token = "A".repeat(43)
        val now = System.currentTimeMillis()
        // The entry is saved with a timestamp exactly fifteen minutes (900,000 ms) before now, and
        // read takes the reference time as an argument.
        runBlocking { store.save(PendingAttribution(token, now - 15 * 60 * 1000L)) }
        // At an age of exactly 900,000 ms the entry is still returned, and one millisecond later
        // read yields null, so the limit is inclusive.
        assertEquals(token, runBlocking { store.read(now) }?.rawHandoffToken)
        assertNull(runBlocking { store.read(now + 1) })
    }

    @Test
    fun anIncomingCallIntentOpensTheIncomingCallScreen() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val mobile = flows.availableWoman()
            val man = SecondClient().signUp("male", "晚风")
            backend.creditFirstPackage(man.mobile)
            man.invite(backend.user(mobile)!!.id)
            flows.waitFor("有人想认识你，愿意聊聊吗？")
            flows.tap("认识一下")
            flows.waitFor("说点什么…", timeoutMillis = 15_000)
            // The parsed response map holds the id as a Double, which is turned into a Long before
            // use.
            val conversationId = (man.conversations().single()["conversation_id"] as Double).toLong()
            val quote = man.call("POST", "api/v1/calls/quotes", mapOf("conversation_id" to conversationId, "call_type" to "video"))
            val callId = (man.call("POST", "api/v1/calls", mapOf("quote_id" to quote["quote_id"]))["call_id"] as Double).toLong()
            // With SINGLE_TOP and MainActivity already on top, the intent reaches the running
            // instance instead of creating a second one.
            scenario.onActivity { activity ->
                activity.startActivity(
                    Intent(activity, MainActivity::class.java)
                        .putExtra(IncomingCallLaunchRegistry.EXTRA_CALL_ID, callId)
                        .putExtra(IncomingCallLaunchRegistry.EXTRA_FROM_NOTIFICATION, true)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                )
            }
            flows.waitFor("邀请你视频通话")
            // The pending request is cleared once the incoming-call screen has taken it.
            flows.until { IncomingCallLaunchRegistry.request.value == null }
            flows.tap("拒绝")
            flows.until { backend.calls.single { it.id == callId }.status == "rejected" }
        }
    }

    @Test
    fun backgroundAndForegroundSwitchTheVisibilityRegistry() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            assertTrue(AppVisibilityRegistry.foreground)
            // CREATED takes the activity through onStop, which must turn the flag off; RESUMED
            // must turn it back on.
            scenario.moveToState(Lifecycle.State.CREATED)
            assertFalse(AppVisibilityRegistry.foreground)
            scenario.moveToState(Lifecycle.State.RESUMED)
            assertTrue(AppVisibilityRegistry.foreground)
        }
    }
}
