/*
 * Covers the man's side of matching: browsing the women list, inviting a woman and chatting once
 * she accepts, paging, the photo cache, error cards, and a stale list. Women are SecondClients
 * that sign up and go online before or during a test, while the man is driven through the app. The
 * woman's side is checked through her own API calls rather than on screen.
 */
package app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.backend.approve
import stubs.backend.reject
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatchingFlowTest {
    init {
        TestHost.boot()
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val flows = AppFlows(compose)

    @Test
    fun manInvitesAnAvailableWomanShesAcceptsAndTheyChat() {
        val woman = SecondClient().signUp("female", "林间月")
        woman.uploadPhoto(ByteArray(2048) { it.toByte() })
        woman.goOnline()
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = TestHost.newMobile()
            flows.signIn(mobile)
            flows.completeProfile(mobile, "male")
            flows.tapUntil("看看大家", then = "林间月")
            flows.tapUntil("林间月", then = "邀请她匹配")
            flows.tap("邀请她匹配")
            flows.waitFor("邀请已经送达")
            val offer = woman.currentOffer()
            assertNotNull(offer)
            // The offer his invite produced has the mode designated.
            assertEquals("designated", offer!!["mode"])
            woman.respond(offer, accept = true)
            // The conversation opens by itself once the match is made.
            flows.waitFor("说点什么…")
            flows.type("说点什么…", "你好呀")
            flows.tap("发送")
            val conversation = woman.conversations().single()
            // Waits until the woman's API lists his text, which confirms the message left the app.
            flows.until(10_000) { woman.messages(conversation).any { it["text"] == "你好呀" } }
            // She replies to the conversation's other_user_id, which from her side is the man.
            woman.send((conversation["conversation_id"] as Double).toLong(), (conversation["other_user_id"] as Double).toLong(), "很高兴认识你")
            // The man's chat picks up her message by polling.
            flows.waitFor("很高兴认识你")
            // Her profile now leads back into their conversation.
            flows.tapUntil("‹", then = "遇见")
            flows.tapUntil("遇见", then = "看看大家")
            flows.tapUntil("看看大家", then = "林间月")
            flows.tapUntil("林间月", then = "继续聊天")
            flows.tapUntil("继续聊天", then = "很高兴认识你")
        }
    }

    @Test
    fun anEmptyWomenListShowsItsQuietStateUntilAWomanComesOnline() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = TestHost.newMobile()
            flows.signIn(mobile)
            flows.completeProfile(mobile, "male")
            // With no woman online yet, the list shows its quiet state.
            flows.tapUntil("看看大家", then = "现在有点安静")
            val woman = SecondClient().signUp("female", "晚来的她")
            woman.goOnline()
            // 再看看 reloads the list, and the woman who came online in the meantime appears.
            flows.tap("再看看")
            flows.waitFor("晚来的她")
        }
    }

    @Test
    fun scrollingToTheEndOfTheWomenListLoadsItsNextPage() {
        // One more available woman than a page holds.
        (0 until 21).forEach { SecondClient().signUp("female", "在线${it}号").goOnline() }
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = TestHost.newMobile()
            flows.signIn(mobile)
            flows.completeProfile(mobile, "male")
            flows.tapUntil("看看大家", then = "遇见她们")
            val names = (0 until 21).map { "在线${it}号" }
            // The women list is found by its scroll-to-index action, the only such node the test
            // expects here.
            val list = compose.onNode(androidx.compose.ui.test.hasScrollToIndexAction())
            // Every name is reachable by scrolling once the loader at the end has fetched the rest.
            flows.until(15_000) {
                // Scrolls to the end marker first so the loader at the end can fetch the next
                // page. A failure is ignored because the marker may not be present yet.
                runCatching { list.performScrollToNode(androidx.compose.ui.test.hasText("暂时看到这里")) }
                // All 21 names have to be reachable. Until the second page arrives, one scroll
                // fails and the wait tries again.
                names.all { name -> runCatching { list.performScrollToNode(androidx.compose.ui.test.hasText(name)) }.isSuccess }
            }
        }
    }

    @Test
    fun loggingOutFromSettingsClearsTheWomensPhotoCache() {
        val woman = SecondClient().signUp("female", "有照片的她")
        woman.uploadPhoto(ByteArray(2048) { it.toByte() })
        woman.goOnline()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var cache: java.io.File
            // Only the folder's path is built here, on the activity, from its application's
            // cacheDir. The folder need not exist yet.
            scenario.onActivity { cache = java.io.File(it.application.cacheDir, "women_display_photos_v1") }
            val mobile = TestHost.newMobile()
            flows.signIn(mobile)
            flows.completeProfile(mobile, "male")
            flows.tapUntil("看看大家", then = "有照片的她")
            // Showing the list with her photo writes at least one file into the cache.
            flows.until(10_000) { cache.listFiles().orEmpty().isNotEmpty() }
            flows.tap("返回")
            flows.tapUntil("我的", then = "退出当前账号")
            flows.tap("退出当前账号")
            flows.tap("退出")
            flows.waitFor("登录 / 注册")
            // listFiles returns null for a missing folder, so orEmpty also treats a removed folder
            // as cleared.
            flows.until(5_000) { cache.listFiles().orEmpty().isEmpty() }
        }
    }

    @Test
    fun theWomenListAndTheHomeShowTheirErrorsAndRecoverOnRetry() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = TestHost.newMobile()
            flows.signIn(mobile)
            flows.completeProfile(mobile, "male")
            flows.waitFor("看看大家")
            // The moderator takes the profile back, so the server refuses the man's matching calls.
            TestHost.backend.reject(mobile, listOf("nickname"), "复审")
            flows.tap("看看大家")
            // The rejected profile makes the list fail and show its error card.
            flows.waitFor("暂时没加载出来")
            TestHost.backend.approve(mobile)
            flows.tap("重试")
            // After approval, the retry loads the list, which is empty here.
            flows.waitFor("现在有点安静")
            flows.tap("返回")
            TestHost.backend.reject(mobile, listOf("nickname"), "复审")
            flows.tapUntil("我的", then = "‹")
            flows.tap("‹")
            // Rejected again, the page reached from 我的 through ‹ fails and shows its own error
            // card.
            flows.waitFor("暂时没连接上")
            TestHost.backend.approve(mobile)
            TestHost.backend.creditFirstPackage(mobile)
            flows.tap("重试")
            // Crediting before the retry makes the reloaded page show 60, the credit just added.
            flows.waitFor("60")
        }
    }

    @Test
    fun aProfileOpenedFromAStaleListAsksForARefreshThatShowsTheNewcomer() {
        SecondClient().signUp("female", "先来的她").goOnline()
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = TestHost.newMobile()
            flows.signIn(mobile)
            flows.completeProfile(mobile, "male")
            flows.tapUntil("看看大家", then = "先来的她")
            // Another woman comes online, so the list the man holds is out of date.
            SecondClient().signUp("female", "后到的她").goOnline()
            flows.tap("先来的她")
            // Opening a profile from the outdated list brings up the refresh prompt instead of her
            // profile.
            flows.waitFor("资料列表刚刚更新了，返回列表刷新一下再看看。")
            flows.tap("返回列表")
            flows.tap("↻")
            // ↻ reloads the list, which now includes the newcomer.
            flows.waitFor("后到的她")
        }
    }
}
