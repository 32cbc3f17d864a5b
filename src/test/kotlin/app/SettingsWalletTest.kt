package app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.TestHost.backend
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsWalletTest {
    init {
        TestHost.boot()
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val flows = AppFlows(compose)

    private fun signUpMan(): String {
        val mobile = TestHost.newMobile()
        flows.signIn(mobile)
        flows.completeProfile(mobile, "male")
        flows.waitFor("今天，遇见谁？")
        flows.tapUntil("我的", then = "钱包与充值")
        return mobile
    }

    @Test
    fun manEditsHisNicknameAnEmptyOneIsRefusedAndLogoutReturnsToLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = signUpMan()
            flows.tapUntil("编辑资料", then = "保存")
            // The fields are disabled while the profile loads.
            compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            // The nickname is the first text field.
            val nickname = compose.onAllNodes(hasSetTextAction())[0]
            nickname.performTextClearance()
            // A blank nickname cannot be saved.
            compose.onNode(androidx.compose.ui.test.hasText("保存修改") and androidx.compose.ui.test.hasClickAction()).assertIsNotEnabled()
            nickname.performTextInput("海边的风")
            flows.tap("保存修改")
            flows.waitFor("资料已更新")
            assertEquals("海边的风", backend.user(mobile)!!.nickname)
            flows.tap("退出当前账号")
            flows.tap("退出")
            flows.waitFor("登录 / 注册")
        }
    }

    @Test
    fun alipayStandInLeavesTheOrderUnpaidAndClosed() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = signUpMan()
            flows.tapUntil("钱包与充值", then = "选择充值套餐")
            flows.tap("60 金币")
            flows.tap("支付宝支付")
            flows.waitFor("支付未完成")
            val order = backend.rechargeOrders.single { it.user.mobile == mobile }
            assertEquals("closed", order.status)
            assertEquals("6001", order.providerStatus)
            assertEquals(0L, backend.user(mobile)!!.balance)
        }
    }

    @Test
    fun aPaidRechargeCanBeTakenToSupportAsATicket() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = signUpMan()
            backend.creditFirstPackage(mobile)
            flows.tap("帮助与客服")
            flows.tap("充值问题")
            flows.tap("付款后未到账")
            flows.waitFor("选择有问题的记录")
            flows.until { compose.onAllNodes(androidx.compose.ui.test.hasText("充值 ¥6.00 · 60 金币", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(androidx.compose.ui.test.hasText("充值 ¥6.00 · 60 金币", substring = true)).let { node -> node.performScrollTo(); node.performClick() }
            flows.tap("仍需帮助，提交工单")
            flows.type("问题描述", "付款后一直没看到金币")
            flows.tap("提交工单")
            flows.until { flows.screenTexts().any { it.startsWith("工单已提交") } }
            val ticket = backend.tickets.single { it.user.mobile == mobile }
            assertEquals("recharge_dispute", ticket.issueType)
            assertEquals(backend.rechargeOrders.single { it.user.mobile == mobile }.id, ticket.orderId)
        }
    }
}
