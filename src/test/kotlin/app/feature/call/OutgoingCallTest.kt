package app.feature.call

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.AppFlows
import app.MainActivity
import app.TestHost
import app.TestHost.backend
import app.creditFirstPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OutgoingCallTest {
    /**
     * Microphone, camera and notification permissions are granted before any activity starts, so
     * no permission request interrupts the flow.
     */
    init {
        TestHost.boot()
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val flows = AppFlows(compose)

    @Test
    fun aShortBalanceOffersRechargeThenAPaidCallIsAnsweredMutedHungUpAndShowsItsResultAndLedger() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = TestHost.newMobile()
            flows.signIn(mobile)
            flows.completeProfile(mobile, "male")
            val woman = flows.chatWithNewAvailableWoman()

            // With a zero balance, the voice button leads to the recharge offer.
            flows.tapUntil("语音", then = "去充值")
            flows.tap("去充值")
            flows.waitFor("选择充值套餐")
            // Credits the coins that the final balance check starts from, which is 60.
            backend.creditFirstPackage(mobile)
            flows.tap("‹")
            // Backs out to the chat, where voice now shows the price with its refresh button
            // instead of the recharge offer.
            flows.tapUntil("‹", then = "语音")
            flows.tapUntil("语音", then = "刷新费用")
            flows.tap("确认并发起")
            // Waits until the backend holds a ringing call from this caller.
            flows.until(15_000) { synchronized(backend) { backend.calls.any { it.caller.mobile == mobile && it.status == "ringing" } } }
            val callId = backend.calls.single { it.caller.mobile == mobile }.id
            // While the invitation waits, its way back and its refresh stay on screen.
            flows.waitFor("等待对方响应")
            compose.onNodeWithText("返回聊天").assertIsDisplayed()
            compose.onNodeWithText("刷新费用").assertIsDisplayed()
            // The woman's client accepts and fetches its join credential, and only after that does
            // the backend mark the call connected.
            woman.call("POST", "api/v1/calls/$callId/response", mapOf("response" to "accept"))
            woman.call("POST", "api/v1/calls/$callId/join-credential")
            flows.until(15_000) { backend.calls.single { it.id == callId }.status == "connected" }
            flows.waitFor("挂断", timeoutMillis = 15_000)
            flows.tapUntil("麦", then = "已静音")
            flows.tapUntil("声", then = "扬声器开")
            // Lets more than a second of connected time pass before hanging up, and the check
            // below expects a charge above zero.
            Thread.sleep(1_100)
            flows.tap("挂")
            flows.waitFor("通话已结束", timeoutMillis = 15_000)
            val ended = backend.calls.single { it.id == callId }
            assertTrue(ended.chargedCoins > 0)
            // The balance is the 60 credited coins minus what the call charged.
            assertEquals(60L - ended.chargedCoins, backend.user(mobile)!!.balance)
            // The result leads to the ledger, which holds the recharge and the call's debit.
            flows.tap("查看流水")
            flows.waitFor("语音通话")
            flows.waitFor("充值到账")
            flows.tap("扣费")
            // The debit filter hides the recharge entry, while the call's entry stays.
            flows.until { compose.onAllNodes(androidx.compose.ui.test.hasText("充值到账")).fetchSemanticsNodes().isEmpty() }
            flows.waitFor("语音通话")
        }
    }
}
