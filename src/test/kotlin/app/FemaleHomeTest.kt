/*
 * Exercises the woman's home screen: going online, offers from a man's direct invite, declining or
 * accepting them, presence heartbeats, logout, and recovery from a refused presence change. Most
 * tests bring a woman to the available state through AppFlows, while a SecondClient acts as the
 * man. Each test then checks the screen along with the backend's records or the man's view of the
 * match.
 */
package app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.TestHost.backend
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.backend.approve
import stubs.backend.reject
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FemaleHomeTest {
    init {
        TestHost.boot()
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val flows = AppFlows(compose)

    @Test
    fun womanGoesOnlineAcceptsARandomMatchAndGetsTheConversation() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = flows.availableWoman()
            val man = SecondClient().signUp("male", "山海")
            // Inviting an available woman produces an offer she has to answer, so the request
            // starts out as offering.
            val request = man.invite(backend.user(mobile)!!.id)
            assertEquals("offering", request["status"])
            flows.waitFor("有人想认识你，愿意聊聊吗？")
            flows.tap("认识一下")
            flows.waitFor("说点什么…", timeoutMillis = 15_000)
            // The man's view of the same request reads matched once she accepts.
            val matched = man.call("GET", "api/v1/matches/${(request["request_id"] as Double).toLong()}")
            assertEquals("matched", matched["status"])
        }
    }

    @Test
    fun womanDeclinesAnOfferAndThenStopsReceivingMatches() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = flows.availableWoman()
            val man = SecondClient().signUp("male", "远山")
            val request = man.invite(backend.user(mobile)!!.id)
            flows.waitFor("有人想认识你，愿意聊聊吗？")
            flows.tap("不，谢谢")
            flows.waitFor("已跳过这次邀请")
            // Her decline is recorded as rejected on the man's side.
            assertEquals("rejected", man.call("GET", "api/v1/matches/${(request["request_id"] as Double).toLong()}")["status"])
            flows.tap("收到")
            // Turning off new matches flips the toggle's text to 开始接收新匹配.
            flows.tapUntil("暂不接收新匹配", then = "开始接收新匹配")
        }
    }

    @Test
    fun aHeartbeatWithAStaleVersionReloadsPresenceAndTheNextOneGoesThrough() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = flows.availableWoman()
            val woman = backend.user(mobile)!!
            // Another of her sessions changes her presence, so the version the app holds is stale.
            val due = synchronized(backend) { woman.presence.version++; woman.presence.heartbeatDueAt }
            // The first heartbeat, 45 seconds on, is refused; the reload lets a later one through.
            flows.until(30_000) {
                // Each pass moves the main looper 46 seconds, just past the 45-second heartbeat,
                // so one heartbeat comes due per pass.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
                // A changed due time means a heartbeat was accepted after the reload.
                synchronized(backend) { woman.presence.heartbeatDueAt != due }
            }
            // After the refusal and the reload, she is still available.
            assertEquals("online_available", woman.presence.status)
        }
    }

    @Test
    fun anAvailableWomanLogsOutBackToLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = flows.availableWoman()
            flows.tapUntil("我的", then = "退出当前账号")
            flows.tap("退出当前账号")
            flows.tap("退出")
            flows.waitFor("登录 / 注册")
            flows.signIn(mobile)
            // After signing in again, her home shows 开始接收新匹配 rather than the available state.
            flows.waitFor("开始接收新匹配")
        }
    }

    @Test
    fun acceptingAnOfferTheManHasJustCancelledEndsItWithoutAConversation() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = flows.availableWoman()
            val man = SecondClient().signUp("male", "转身")
            val request = man.invite(backend.user(mobile)!!.id)
            flows.waitFor("有人想认识你，愿意聊聊吗？")
            // The man cancels after the offer is on her screen but before she taps, so her accept
            // reaches a request that has already ended.
            man.call("POST", "api/v1/matches/${(request["request_id"] as Double).toLong()}/cancel")
            flows.tap("认识一下")
            flows.waitFor("这次邀请已经结束")
            // No conversation was created.
            assertEquals(emptyList<Any>(), man.conversations())
            flows.tap("收到")
            flows.waitFor("你正在被看见")
        }
    }

    @Test
    fun aRefusedPresenceChangeShowsTheErrorCardAndItsRetryRefreshesHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Uses a fresh sign-in instead of availableWoman, so she starts with new matches off.
            val mobile = TestHost.newMobile()
            flows.signIn(mobile)
            flows.completeProfile(mobile, "female")
            flows.waitFor("开始接收新匹配")
            // The moderator takes the profile back, so the server refuses her presence calls.
            backend.reject(mobile, listOf("nickname"), "复审")
            flows.tap("开始接收新匹配")
            flows.waitFor("暂时没连接上")
            backend.approve(mobile)
            flows.tap("重试")
            // With the profile approved again, the retry succeeds and the error card goes away.
            flows.until { "暂时没连接上" !in flows.screenTexts() }
            flows.tapUntil("开始接收新匹配", then = "你正在被看见")
        }
    }
}
