/*
 * Exercises the chat screens, with the UI user and a SecondClient working against the same
 * in-memory backend. One test loads earlier messages, checks that reads are acknowledged, then
 * blocks the man from the chat and unblocks him from settings. Another checks that a blank message
 * is not sent and that an ended conversation is marked ended. A third fills the conversation list
 * past one page and loads the next page. Each test launches MainActivity first, and openChatWith
 * brings the woman to an open chat before the test acts.
 */
package app.feature.chat

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import app.AppFlows
import app.MainActivity
import app.SecondClient
import app.TestHost
import app.TestHost.backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatFlowTest {
    init {
        TestHost.boot()
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val flows = AppFlows(compose)

    /** The UI user is a woman who accepted this man's invitation; her chat with him is open. */
    private fun openChatWith(man: SecondClient): String {
        // She must turn on receiving new matches before the man signs up and invites her by her
        // backend id. Only then does the invitation reach her, and she accepts it into the chat.
        val mobile = TestHost.newMobile()
        flows.signIn(mobile)
        flows.completeProfile(mobile, "female")
        flows.tapUntil("开始接收新匹配", then = "你正在被看见")
        man.signUp("male", "友" + man.mobile.takeLast(4))
        man.invite(backend.user(mobile)!!.id)
        flows.waitFor("有人想认识你，愿意聊聊吗？")
        flows.tap("认识一下")
        flows.waitFor("说点什么…", timeoutMillis = 15_000)
        return mobile
    }

    @Test
    fun earlierMessagesLoadTheListReopensBlockingEndsTheChatAndSettingsUnblocks() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val man = SecondClient()
            openChatWith(man)
            val conversation = man.conversations().single()
            // The generic map holds JSON numbers as Double, so both ids are narrowed to Long
            // before use.
            val conversationId = (conversation["conversation_id"] as Double).toLong()
            val womanId = (conversation["other_user_id"] as Double).toLong()
            // Messages 0 to 54 are sent. The newest, "消息 54", is shown first, and "消息 0" can only
            // be reached after tapping to load earlier messages.
            repeat(55) { man.send(conversationId, womanId, "消息 $it") }
            flows.waitFor("消息 54", timeoutMillis = 15_000)
            // The load-earlier entry is scrolled into view before it is tapped.
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("查看更早的消息"))
            flows.tap("查看更早的消息")
            // Scrolling is retried until the node exists, because the older page arrives
            // asynchronously. A failed scroll throws, and runCatching turns that into false.
            flows.until { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("消息 0")) }.isSuccess }
            // Her latest read is acknowledged to the server.
            flows.until { synchronized(backend) { backend.conversations.single { it.id == conversationId }.readUpTo[womanId] ?: 0L } > 0L }

            flows.tap("‹")
            val nickname = "友" + man.mobile.takeLast(4)
            // The man's nickname is rebuilt the same way it was made at sign-up, so tapping it
            // reopens the same chat from the list.
            flows.tap(nickname)
            flows.waitFor("说点什么…")
            flows.tap("···")
            flows.tap("举报 / 拉黑")
            flows.tap("拉黑此用户")
            flows.waitFor("拉黑此用户？")
            // The dialog's confirm button is the last node with that text.
            compose.onAllNodes(hasText("拉黑此用户")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
            flows.until { synchronized(backend) { backend.blocks.any { it.user.id == womanId } } }
            // Blocking also ends the conversation on the backend.
            assertEquals("ended", backend.conversations.single { it.id == conversationId }.status)

            // Her blocked list in settings shows him until she unblocks him.
            flows.tapUntil("‹", then = "我的")
            flows.tapUntil("我的", then = "已拉黑用户")
            flows.tap("已拉黑用户")
            flows.waitFor(nickname)
            flows.tap("解除拉黑")
            flows.tap("确认解除")
            flows.until { synchronized(backend) { backend.blocks.none { it.user.id == womanId } } }
        }
    }

    @Test
    fun anEmptyTextIsNotSentAndAnEndedConversationShowsAsEnded() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val man = SecondClient()
            openChatWith(man)
            // The text is three spaces only. The assertion that follows shows that whitespace-only
            // input stores no message.
            flows.type("说点什么…", "   ")
            flows.tap("发送")
            val conversationId = (man.conversations().single()["conversation_id"] as Double).toLong()
            assertTrue(backend.conversations.single { it.id == conversationId }.messages.isEmpty())
            flows.tap("···")
            flows.tap("结束会话")
            // Back on the list, the conversation shows as ended.
            flows.waitFor("会话已结束")
            assertEquals("ended", backend.conversations.single { it.id == conversationId }.status)
        }
    }

    @Test
    fun theConversationListLoadsItsNextPage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = TestHost.newMobile()
            flows.signIn(mobile)
            flows.completeProfile(mobile, "male")
            // One more conversation than a page holds; the oldest is on the second page.
            val women = (0 until 21).map { SecondClient().signUp("female", "第${it}位") }
            // The backend's lists are changed directly, under the same lock the server holds while
            // it answers, so no request sees them half-filled.
            synchronized(backend) {
                women.forEachIndexed { i, woman ->
                    backend.conversations += stubs.backend.Conversation(backend.id(), backend.id(), backend.user(mobile)!!, backend.user(woman.mobile)!!)
                        .also { it.updatedAt = java.time.Instant.now().minusSeconds(100L - i) }
                }
            }
            flows.tapUntil("消息", then = "刷新")
            flows.until { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("加载更多")) }.isSuccess }
            // Before more are loaded, no node shows the oldest woman at all.
            assertEquals(0, compose.onAllNodes(hasText("第0位")).fetchSemanticsNodes().size)
            flows.tap("加载更多")
            flows.until { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("第0位")) }.isSuccess }
        }
    }
}
