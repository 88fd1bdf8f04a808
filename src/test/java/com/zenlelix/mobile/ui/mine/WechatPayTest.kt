/*
 * Runs login and then a two-package purchase through the view model with the WeChat app stub
 * installed. Each handoff to WeChat is answered through WechatAppStub.answerHandoffs, and the
 * payment answer ends as a cancellation. The order is then read back from the backend using the
 * out_trade_no that the app saved in its payment intent.
 */
package com.zenlelix.mobile.ui.mine

import com.zenlelix.mobile.TestBackend
import com.zenlelix.mobile.TestBackend.await
import com.zenlelix.mobile.ui.home.HomeAction
import com.zenlelix.stubs.wechat.WechatAppStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The minute-package purchase, whose actions no composable sends, through the ViewModel. */
@RunWith(RobolectricTestRunner::class)
class WechatPayTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestBackend.useTestWorkManager()
        TestBackend.installWechat()
    }

    @After
    fun tearDown() = TestBackend.drainMainLooper()

    @Test
    fun aPackageOrderGoesToWechatPayAndACancelledPaymentLeavesItUnpaid() {
        val container = TestBackend.container()
        val vm = TestBackend.viewModel()
        vm.await { it.mine.loginCanStart }
        vm.onAction(HomeAction.Mine.Login)
        vm.await { it.mine.loginStatusText == "等待微信授权" }
        // Exactly one handoff, the login request, is waiting at this point. Answering it is what
        // lets the session become authenticated.
        assertEquals(1, WechatAppStub.answerHandoffs(app))
        vm.await { it.mine.isAuthenticated && it.mine.purchaseCanStart }

        vm.onAction(HomeAction.Mine.SelectPurchaseQuantity(2))
        vm.onAction(HomeAction.Mine.StartMinutePackagePurchase)
        vm.await { it.mine.purchaseStatusText == "等待微信支付" }
        // The payment handoff is the second one, answered separately after the order is created.
        assertEquals(1, WechatAppStub.answerHandoffs(app))

        val state = vm.await { it.noticeMessage == "支付已取消。" }
        assertFalse(state.mine.isPurchaseInProgress)
        val order = runBlocking {
            // The trade number comes from the saved payment intent, because the UI state does not
            // expose it.
            val outTradeNo = container.currentJobStore.paymentIntent.first()!!.outTradeNo!!
            container.paymentRepository.getAppMinuteOrder(outTradeNo)
        }
        assertEquals(2, order.quantity)
        // The backend's order JSON always reports pending, so a cancelled payment leaves the order
        // unpaid.
        assertEquals("pending", order.status)
    }
}
