package app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import android.os.Looper
import app.TestHost.backend
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import stubs.backend.approve

/** What a user does on the app's screens, for the tests that drive MainActivity. */
class AppFlows(private val compose: ComposeTestRule) {
    fun waitFor(text: String, timeoutMillis: Long = 10_000): SemanticsNodeInteraction {
        try {
            compose.waitUntil(timeoutMillis) {
                // The app's polling waits on the main looper's clock, which moves only when told.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                compose.onAllNodesWithTextCount(text) > 0
            }
        } catch (error: androidx.compose.ui.test.ComposeTimeoutException) {
            throw AssertionError("'$text' not shown; on screen: ${screenTexts()}", error)
        }
        return compose.onNodeWithText(text, useUnmergedTree = true)
    }

    /** Waits for a condition outside the screen, moving the main looper's clock as it goes. */
    fun until(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        compose.waitUntil(timeoutMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            condition()
        }
    }

    fun screenTexts(): List<String> = compose.onAllNodes(androidx.compose.ui.test.hasText("", substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node ->
            node.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.map { it.text }
        }

    fun tap(text: String) {
        waitFor(text)
        // A control stays disabled while its screen is busy; a tap then would be lost.
        runCatching { until(5_000) { compose.onAllNodes(hasText(text) and androidx.compose.ui.test.isEnabled()).fetchSemanticsNodes().isNotEmpty() } }
        val node = compose.onNodeWithText(text)
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** Taps until [then] shows, for controls that stay disabled while a request is in flight. */
    fun tapUntil(text: String, then: String) {
        repeat(5) {
            tap(text)
            if (runCatching { waitFor(then, timeoutMillis = 2_000) }.isSuccess) return
        }
        waitFor(then)
    }

    /** A new woman signs in, completes her profile and starts receiving matches; returns her mobile. */
    fun availableWoman(): String {
        val mobile = TestHost.newMobile()
        signIn(mobile)
        completeProfile(mobile, "female")
        tapUntil("开始接收新匹配", then = "你正在被看见")
        return mobile
    }

    fun type(hint: String, value: String) {
        waitFor(hint)
        compose.onNode(hasSetTextAction() and hasText(hint)).performTextInput(value)
        compose.waitForIdle()
    }

    /** Login with a fresh SMS code for this mobile, accepting the agreement and adult check. */
    fun signIn(mobile: String) {
        waitFor("登录 / 注册")
        type("请输入手机号", mobile)
        tap("获取验证码")
        waitFor("测试环境：验证码已模拟发送")
        type("验证码", backend.lastSmsCode(mobile)!!)
        // The agreement box comes first, then the adult confirmation.
        compose.onAllNodes(androidx.compose.ui.test.isToggleable())[0].performScrollTo().performClick()
        compose.onAllNodes(androidx.compose.ui.test.isToggleable())[1].performScrollTo().performClick()
        tap("登录 / 注册")
    }

    /** First run after login: role, birth year, submit, moderator approval, home. */
    fun completeProfile(mobile: String, role: String) {
        // The identity preset (the screen name) loads first; the form is locked until it has.
        waitFor("完成配置")
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("未填写") == 1 }
        tap(if (role == "male") "男性" else "女性")
        val yearList = androidx.compose.ui.test.hasScrollToIndexAction()
        repeat(5) {
            if (compose.onAllNodes(yearList).fetchSemanticsNodes().isEmpty()) {
                tap("出生年份")
                runCatching { compose.waitUntil(2_000) { compose.onAllNodes(yearList).fetchSemanticsNodes().isNotEmpty() } }
            }
        }
        compose.onNode(yearList).performScrollToNode(hasText("1995 年"))
        tap("1995 年")
        tapUntil("完成配置", then = "重试")
        backend.approve(mobile)
        tap("重试")
    }

    /** A woman comes online; the man signed in here invites her from the list, and her acceptance opens their chat. */
    fun chatWithNewAvailableWoman(): SecondClient {
        val woman = SecondClient()
        val name = "她" + woman.mobile.takeLast(4)
        woman.signUp("female", name)
        woman.goOnline()
        tapUntil("看看大家", then = name)
        tapUntil(name, then = "邀请她匹配")
        tap("邀请她匹配")
        until { woman.currentOffer() != null }
        woman.respond(woman.currentOffer()!!, accept = true)
        waitFor("说点什么…", timeoutMillis = 15_000)
        return woman
    }
}
