/*
 * Checks CurrentJobStore, which keeps the current job id, a pending payment intent and a pending
 * WeChat login state in DataStore. Each value is read as a Flow and taken with first(). The tests
 * run under runTest with Robolectric's application context.
 */
package com.zenlelix.mobile.data.store

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CurrentJobStoreTest {
    // The DataStore behind it is one per process, so each test starts by clearing what it uses.
    private val store = CurrentJobStore(ApplicationProvider.getApplicationContext())

    @Test
    fun currentJobIdRoundTripsAndBlankReadsAsNone() = runTest {
        store.setCurrentJobId("job-1")
        // A fresh instance sees the id, so the value lives in the shared DataStore and not in the
        // instance.
        assertEquals("job-1", CurrentJobStore(ApplicationProvider.getApplicationContext()).currentJobId.first())
        // A blank id is read back as no job.
        store.setCurrentJobId("  ")
        assertNull(store.currentJobId.first())
        store.setCurrentJobId("job-2")
        store.clearCurrentJobId()
        assertNull(store.currentJobId.first())
    }

    @Test
    fun paymentIntentKeepsOnlyValidRecordsAndClearsOnlyItsOwnOrder() = runTest {
        store.clearPaymentIntent()
        val intent = PaymentIntentRecord(clientOrderId = "c1", quantity = 2, createdAtMillis = 5, outTradeNo = " ")
        store.setPaymentIntent(intent)
        // A blank outTradeNo is stored as null.
        assertEquals(intent.copy(outTradeNo = null), store.paymentIntent.first())

        // A blank client order id and a zero quantity are both refused, leaving c1 in place.
        store.setPaymentIntent(intent.copy(clientOrderId = " "))
        store.setPaymentIntent(intent.copy(clientOrderId = "c2", quantity = 0))
        // Clearing with another order's id does not touch the stored intent.
        store.clearPaymentIntent("older")
        assertEquals("c1", store.paymentIntent.first()?.clientOrderId)

        store.clearPaymentIntent("c1")
        assertNull(store.paymentIntent.first())
    }

    @Test
    fun wechatLoginStateIsConsumedOnceByItsOwnState() = runTest {
        store.clearWechatLoginState()
        val login = WechatLoginStateRecord(state = "s1", clientNonce = "n1", createdAtMillis = 7)
        store.setWechatLoginState(login)
        // A record with an empty clientNonce is refused, so the first login state stays.
        store.setWechatLoginState(login.copy(state = "s2", clientNonce = ""))
        assertEquals(login, store.wechatLoginState.first())

        // Consuming with a wrong or blank state returns null and leaves the record in place.
        assertNull(store.consumeWechatLoginState("other"))
        assertNull(store.consumeWechatLoginState(" "))
        store.clearWechatLoginState("other")
        // A matching consume returns the record once and removes it.
        assertEquals(login, store.consumeWechatLoginState("s1"))
        assertNull(store.consumeWechatLoginState("s1"))
        assertNull(store.wechatLoginState.first())

        store.setWechatLoginState(login)
        // Clearing with the matching state removes the record.
        store.clearWechatLoginState("s1")
        assertNull(store.wechatLoginState.first())
    }
}
