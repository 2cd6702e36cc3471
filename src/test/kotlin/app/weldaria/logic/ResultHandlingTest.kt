package app.weldaria.logic

import android.os.Bundle
import android.os.Looper
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.PurchaseListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.plugin.PaymentPlugin

@RunWith(RobolectricTestRunner::class)
class ResultHandlingTest {

    /** A receipt list as the plugin answers an approved purchase. */
    private fun receiptJson(): String {
        PaymentPlugin.reset()
        val session = PaymentPlugin.answer(Bundle().apply {
            putInt("requestCommand", 100)
            putString("jwt", "token")
        }).getString("loginSessionUuid")
        return PaymentPlugin.answer(Bundle().apply {
            putInt("requestCommand", 104)
            putString("loginSessionUuid", session)
            putString("paymentType", "purchase")
            putLong("amount", 1500)
        }).getString("receiptJson")!!
    }

    private fun purchaseOutcome(answer: Bundle): String {
        var outcome = "none"
        val listener = object : PurchaseListener {
            override fun onPurchaseApproved(transactionData: TransactionData) {
                outcome = "approved ${transactionData.receipts!!.single().amount_authorized.value}"
            }

            override fun onPurchaseFailed(failure: PurchaseFailure) {
                outcome = when (failure) {
                    is PurchaseFailure.PurchaseDeclined -> "declined ${failure.transactionData.receipts!!.size}"
                    else -> failure.toString()
                }
            }
        }
        CoroutineScope(Dispatchers.Main).launch {
            handlePurchaseResponse(answer, { outcome = "notAuth" }, { outcome = "update" }, listener)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return outcome
    }

    @Test
    fun purchaseAnswerIsCheckedInOrder() {
        val answer = Bundle().apply {
            putBoolean("isCancelledWithReverse", true)
            putBoolean("isSucceed", true)
            putString("receiptJson", receiptJson())
            putBoolean("invalidArgs", true)
            putString("serverMessage", "Card expired")
            putBoolean("notAuth", true)
            putIntArray("healthCheckErrors", intArrayOf(6, 3))
        }
        // Each check wins over every later one: drop the keys one by one, first to last.
        assertEquals(PurchaseFailure.GeneralFailure.toString(), purchaseOutcome(answer))
        answer.remove("isCancelledWithReverse")
        assertEquals("approved 1500", purchaseOutcome(answer))
        answer.remove("isSucceed")
        assertEquals("declined 1", purchaseOutcome(answer))
        answer.remove("receiptJson")
        assertEquals(PurchaseFailure.GeneralFailure.toString(), purchaseOutcome(answer))
        answer.remove("invalidArgs")
        assertEquals(PurchaseFailure.PurchaseRejected("Card expired").toString(), purchaseOutcome(answer))
        answer.putString("serverMessage", " ")
        assertEquals("notAuth", purchaseOutcome(answer))
        answer.remove("notAuth")
        assertEquals("update", purchaseOutcome(answer))
        answer.putIntArray("healthCheckErrors", intArrayOf(6, 1))
        assertEquals(PurchaseFailure.InvalidStatus(listOf(StatusCheckError.NFC_DISABLED)).toString(), purchaseOutcome(answer))
        answer.remove("healthCheckErrors")
        assertEquals(PurchaseFailure.GeneralFailure.toString(), purchaseOutcome(answer))
    }
}
