/*
 * Checks random matching for a man whose conversation list is empty. He starts a match and cancels
 * it, and the backend records the request as cancelled. Then a woman played by a SecondClient goes
 * online, the man retries, and the woman accepts the offer. The match ends with the man in the
 * chat and exactly one conversation between the two.
 */
package app.feature.matching

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import app.AppFlows
import app.MainActivity
import app.SecondClient
import app.TestHost
import app.TestHost.backend
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RandomMatchingTest {
    init {
        TestHost.boot()
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val flows = AppFlows(compose)

    @Test
    fun aManWithNoConversationsCancelsAWaitingMatchThenIsMatchedWithTheWomanWhoAccepts() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = TestHost.newMobile()
            flows.signIn(mobile)
            flows.completeProfile(mobile, "male")
            flows.tapUntil("消息", then = "刷新")
            flows.waitFor("还没有会话。匹配成功后，会话会出现在这里。")
            flows.tapUntil("遇见", then = "开始匹配")
            flows.tapUntil("开始匹配", then = "取消这次匹配")
            flows.tap("取消这次匹配")
            flows.waitFor("再试一次")
            // There is only one match request for him at this point, so single() also proves that
            // cancelling did not create another.
            assertEquals("cancelled", backend.matchRequests.single { it.male.mobile == mobile }.status)

            val woman = SecondClient()
            woman.signUp("female", "她" + woman.mobile.takeLast(4))
            // The woman is online before the retry, so the new request has someone to be offered
            // to. The test then polls until her offer appears.
            woman.goOnline()
            flows.tap("再试一次")
            flows.until { woman.currentOffer() != null }
            woman.respond(woman.currentOffer()!!, accept = true)
            flows.waitFor("说点什么…", timeoutMillis = 15_000)
            // Exactly one conversation joins this pair, so accepting created no duplicate.
            assertEquals(1, backend.conversations.count { it.male.mobile == mobile && it.female.mobile == woman.mobile })
        }
    }
}
