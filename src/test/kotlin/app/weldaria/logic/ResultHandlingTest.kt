/*
 * Feeds hand-built answer Bundles to each command's response handler and checks which listener
 * callback, or which notAuth or update callback, each answer reaches. Receipt JSON comes from real
 * PaymentPlugin stub answers made by the fields: a login, a 1500 purchase and a reconciliation.
 * Heard turns any callback into one line of text, heard runs a handler on the main looper and
 * returns that line, and assertOrder proves a handler's precedence by stripping keys from a full
 * answer one at a time.
 */
package app.weldaria.logic

import android.os.Bundle
import android.os.Looper
import io.weldaria.sdk.data.models.ReconciliationList
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.Session
import io.weldaria.sdk.data.models.TransactionBannerList
import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.LogoutFailure
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.GetReconcileListener
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import io.weldaria.sdk.utils.listeners.GetTransactionListener
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import io.weldaria.sdk.utils.listeners.LogoutListener
import io.weldaria.sdk.utils.listeners.PurchaseListener
import io.weldaria.sdk.utils.listeners.ReconcileListener
import io.weldaria.sdk.utils.listeners.RefundListener
import io.weldaria.sdk.utils.listeners.ReversalListener
import io.weldaria.sdk.utils.listeners.SessionListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.plugin.PaymentPlugin

@RunWith(RobolectricTestRunner::class)
class ResultHandlingTest {

    /** Hears every listener call as one line. */
    private class Heard : PurchaseListener, RefundListener, ReversalListener, ReconcileListener, SessionListener,
        LogoutListener, GetTransactionListener, GetTransactionPageListener, GetReconcileListener, GetReconciliationPageListener {
        /**
         * Starts as "nothing", so a handler that calls back nothing leaves that word.
         */
        var line = "nothing"
        /**
         * Receipt count, or null without a receipt list; the stub's purchase gives "approved 1".
         */
        override fun onPurchaseApproved(transactionData: TransactionData) { line = "approved ${transactionData.receipts?.size}" }
        override fun onPurchaseFailed(failure: PurchaseFailure) { line = failure.short() }
        override fun onRefundApproved(transactionData: TransactionData) { line = "approved ${transactionData.receipts?.size}" }
        override fun onRefundFailed(failure: RefundFailure) { line = failure.short() }
        override fun onReversalFinished(transactionData: TransactionData) { line = "finished ${transactionData.receipts?.size}" }
        override fun onReversalFailed(failure: ReversalFailure) { line = failure.short() }
        /**
         * Prints the receipt's id; a receipt that failed to parse gives "finished null".
         */
        override fun onReconcileFinished(reconciliationReceipt: ReconciliationReceipt?) { line = "finished ${reconciliationReceipt?.id}" }
        override fun onReconcileFailed(failure: ReconcileFailure) { line = failure.short() }
        override fun onSessionOpen(transactionData: TransactionData) { line = "open ${transactionData.receipts?.size}" }
        override fun onSessionClosed(session: Session?) { line = "closed ${session?.id}" }
        override fun onSessionFailed(failure: SessionFailure) { line = failure.short() }
        override fun onLogoutCompleted() { line = "logged out" }
        /**
         * Uses the simple class name rather than toString, so the line does not depend on how a
         * logout failure prints.
         */
        override fun onLogoutFailed(failure: LogoutFailure) { line = failure.javaClass.simpleName }
        /**
         * The four onSuccess overloads differ only in parameter type, so each lookup listener
         * reaches its own.
         */
        override fun onSuccess(transactionData: TransactionData) { line = "found ${transactionData.receipts?.size}" }
        override fun onSuccess(transactionBannerList: TransactionBannerList?) { line = "page ${transactionBannerList?.count}" }
        override fun onSuccess(reconciliationReceipt: ReconciliationReceipt?) { line = "found ${reconciliationReceipt?.id}" }
        override fun onSuccess(reconciliationList: ReconciliationList?) { line = "page ${reconciliationList?.count}" }
        override fun onFailure(failure: GetDataFailure) { line = failure.short() }

        /**
         * For data classes and data objects this gives text such as "GeneralFailure" or
         * "InvalidStatus(errors=[NFC_DISABLED])".
         */
        private fun Any.short() = toString()
    }

    /**
     * JUnit builds a new instance per test, so the stub is reset first; the purchase and
     * reconciliation below need the session the login returns.
     */
    private val plugin = PaymentPlugin.also { it.reset() }
    /**
     * Command 100 with a jwt logs in; the answer's loginSessionUuid goes into every later request.
     */
    private val session = plugin.answer(bundle("requestCommand" to 100, "jwt" to "token")).getString("loginSessionUuid")
    /**
     * Its receiptJson holds a list of one receipt and is the input for most success cases below.
     */
    private val purchase = plugin.answer(bundle("requestCommand" to 104, "loginSessionUuid" to session,
        "paymentType" to "purchase", "amount" to 1500L))
    /**
     * Made after the purchase; its receiptJson is one reconciliation receipt.
     */
    private val reconciliation = plugin.answer(bundle("requestCommand" to 105, "loginSessionUuid" to session))

    /**
     * Stores each value by runtime type; anything else is cast to String?, so null is stored as a
     * null string and a type such as Double throws ClassCastException.
     */
    private fun bundle(vararg entries: Pair<String, Any?>) = Bundle().apply {
        entries.forEach { (key, value) ->
            when (value) {
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Boolean -> putBoolean(key, value)
                is IntArray -> putIntArray(key, value)
                else -> putString(key, value as String?)
            }
        }
    }

    /**
     * The second argument of handle is the notAuth callback and the third the update callback;
     * each writes its own marker.
     */
    private fun heard(answer: Bundle, handle: suspend (Bundle, suspend () -> Unit, suspend () -> Unit, Heard) -> Unit): String {
        val heard = Heard()
        CoroutineScope(Dispatchers.Main).launch { handle(answer, { heard.line = "notAuth" }, { heard.line = "update" }, heard) }
        // Idling runs the launched coroutine before the line is read; otherwise it would still be
        // "nothing".
        shadowOf(Looper.getMainLooper()).idle()
        return heard.line
    }

    /**
     * Each check wins over every later one: starting from an answer that sets every key, drops the
     * keys one by one, first to last, and hears the outcome before each drop.
     */
    private fun assertOrder(
        answer: Bundle,
        steps: List<Pair<String, String?>>,
        rejected: String = "FailureMessage",
        handle: suspend (Bundle, suspend () -> Unit, suspend () -> Unit, Heard) -> Unit
    ) {
        // Copies the answer, so the caller's Bundle stays unchanged, and adds the three keys the
        // tail checks.
        val full = Bundle(answer).apply {
            putString("serverMessage", "Declined by bank")
            putBoolean("notAuth", true)
            putIntArray("healthCheckErrors", intArrayOf(6, 3))
        }
        // After the handler's own steps: serverMessage gives the rejected failure, then notAuth,
        // then health codes 6 and 3 give the update callback.
        val tail = listOf(
            rejected to "serverMessage",
            "notAuth" to "notAuth",
            "update" to null
        )
        // Each round hears the outcome, then drops its key; for a purchase, "GeneralFailure" is
        // heard while isCancelledWithReverse is still set.
        for ((expected, drop) in steps + tail) {
            // Cuts the text at the first bracket, so only a failure's name is compared, not the
            // message it carries.
            assertEquals(expected, heard(full, handle).substringBefore('('))
            drop?.let { full.remove(it) }
        }
        // With 3 replaced by 1 the handler reports invalid status instead of an update; 1 adds no
        // error, so only NFC_DISABLED is listed.
        full.putIntArray("healthCheckErrors", intArrayOf(6, 1))
        assertEquals("InvalidStatus(errors=[NFC_DISABLED])", heard(full, handle))
        full.remove("healthCheckErrors")
        // With no key left at all, the answer falls through to GeneralFailure.
        assertEquals("GeneralFailure", heard(full, handle))
    }

    @Test
    fun purchaseAnswerIsCheckedInOrder() {
        // Traced: isCancelledWithReverse beats success, success gives "approved 1", a receipt
        // without success is PurchaseDeclined, invalidArgs is GeneralFailure, and serverMessage
        // alone is PurchaseRejected.
        val answer = bundle("isCancelledWithReverse" to true, "isSucceed" to true,
            "receiptJson" to purchase.getString("receiptJson"), "invalidArgs" to true)
        assertOrder(answer, listOf("GeneralFailure" to "isCancelledWithReverse", "approved 1" to "isSucceed",
            "PurchaseDeclined" to "receiptJson", "GeneralFailure" to "invalidArgs"), "PurchaseRejected") { b, n, u, l -> handlePurchaseResponse(b, n, u, l) }
    }

    @Test
    fun refundAnswerIsCheckedInOrder() {
        // Refund order: success, then a receipt without success as RefundDeclined, then
        // invalidAdminPin before invalidArgs, and RefundRejected for serverMessage.
        val answer = bundle("isSucceed" to true, "receiptJson" to purchase.getString("receiptJson"),
            "invalidAdminPin" to true, "invalidArgs" to true)
        assertOrder(answer, listOf("approved 1" to "isSucceed", "RefundDeclined" to "receiptJson",
            "InvalidAdminPin" to "invalidAdminPin", "GeneralFailure" to "invalidArgs"), "RefundRejected") { b, n, u, l -> handleRefundResponse(b, n, u, l) }
    }

    @Test
    fun reversalAndReconcileAnswersAreCheckedInOrder() {
        // A reversal has no declined step: once isSucceed goes, the leftover receipt is ignored
        // and invalidArgs gives GeneralFailure; rejection uses the default FailureMessage.
        val reversal = bundle("isSucceed" to true, "receiptJson" to purchase.getString("receiptJson"), "invalidArgs" to true)
        assertOrder(reversal, listOf("finished 1" to "isSucceed", "GeneralFailure" to "invalidArgs")) { b, n, u, l -> handleReverseResponse(b, n, u, l) }
        // "finished 1" prints the reconciliation receipt's id; invalidAdminPin comes next, then
        // FailureMessage.
        val reconcile = bundle("isSucceed" to true, "receiptJson" to reconciliation.getString("receiptJson"), "invalidAdminPin" to true)
        assertOrder(reconcile, listOf("finished 1" to "isSucceed", "InvalidAdminPin" to "invalidAdminPin")) { b, n, u, l -> handleReconcileResponse(b, n, u, l) }
        // A successful answer whose receipt does not parse still finishes, with no receipt.
        assertEquals("finished null", heard(bundle("isSucceed" to true, "receiptJson" to "{")) { b, n, u, l -> handleReconcileResponse(b, n, u, l) })
    }

    @Test
    fun lookupAnswersAreCheckedInOrder() {
        // The lookup handlers take the listener first; their only own step is isSucceed before the
        // shared tail.
        val receipts = purchase.getString("receiptJson")
        val receipt = reconciliation.getString("receiptJson")
        assertOrder(bundle("isSucceed" to true, "receiptJson" to receipts), listOf("found 1" to "isSucceed")) { b, n, u, l -> handleGetTransactionByUuidResponse(l, b, n, u) }
        assertOrder(bundle("isSucceed" to true, "receiptJson" to receipt), listOf("found 1" to "isSucceed")) { b, n, u, l -> handleGetReconcileResponse(l, b, n, u) }
        // Page answers straight from the stub serve as the full answer; "page 1" is the count
        // after one purchase.
        val transactions = plugin.answer(bundle("requestCommand" to 110, "loginSessionUuid" to session, "page" to 1, "pageSize" to 5))
        assertOrder(transactions, listOf("page 1" to "isSucceed")) { b, n, u, l -> handleTransactionListPageResponse(l, b, n, u) }
        val reconciliations = plugin.answer(bundle("requestCommand" to 109, "loginSessionUuid" to session, "page" to 1, "pageSize" to 5))
        assertOrder(reconciliations, listOf("page 1" to "isSucceed")) { b, n, u, l -> handleGetReconciliationListPageResponse(l, b, n, u) }
    }

    @Test
    fun sessionAnswerIsCheckedInOrder() {
        // Kept out of assertOrder: this handler has no serverMessage step, and status takes part
        // in the order.
        val answer = bundle("isTransactionObject" to true, "receiptJson" to purchase.getString("receiptJson"),
            "status" to "closed", "notAuth" to true, "healthCheckErrors" to intArrayOf(6, 3))
        val handle: suspend (Bundle, suspend () -> Unit, suspend () -> Unit, Heard) -> Unit = { b, n, u, l -> handleSessionResponse(b, n, u, l) }
        assertEquals("open 1", heard(answer, handle))
        answer.remove("isTransactionObject")
        // The session itself does not parse from a receipt list: closed with no session.
        assertEquals("closed null", heard(answer, handle))
        // The "closed" status above won even with notAuth set; with "open" the notAuth callback
        // wins.
        answer.putString("status", "open")
        assertEquals("notAuth", heard(answer, handle))
        answer.remove("notAuth")
        assertEquals("update", heard(answer, handle))
        answer.remove("healthCheckErrors")
        assertEquals("GeneralFailure", heard(answer, handle))
    }

    @Test
    fun loginAndLogoutAnswersAreCheckedInOrder() {
        // Shared by every login call, so a handler that called nothing would return the previous
        // outcome; each step sets a different value.
        var heard = ""
        fun login(answer: Bundle): String {
            CoroutineScope(Dispatchers.Main).launch {
                handleLoginResponse(answer, { heard = "session $it" }, { heard = "health $it" }, { heard = "failed '$it'" }, { heard = "update" })
            }
            shadowOf(Looper.getMainLooper()).idle()
            return heard
        }
        // Every key set: success wins over the health errors and the server message.
        val answer = bundle("isLoginSucceed" to true, "loginSessionUuid" to "S-1", "healthCheckErrors" to intArrayOf(6, 3),
            "serverMessage" to "Wrong password")
        assertEquals("session S-1", login(answer))
        answer.remove("isLoginSucceed")
        assertEquals("update", login(answer))
        answer.putIntArray("healthCheckErrors", intArrayOf(6))
        assertEquals("health [NFC_DISABLED]", login(answer))
        answer.remove("healthCheckErrors")
        // With no health errors, the server message goes to the failure callback.
        assertEquals("failed 'Wrong password'", login(answer))
        // An empty answer still fails, with an empty message.
        assertEquals("failed ''", login(Bundle()))

        var cleared = 0
        // cleared counts calls to the clear callback that handleLogoutResponse gets first.
        val logout: suspend (Bundle, suspend () -> Unit, suspend () -> Unit, Heard) -> Unit = { b, _, _, l -> handleLogoutResponse({ cleared++ }, b, l) }
        assertEquals("logged out", heard(bundle("isLoggedOutSucceed" to true, "notLoggedIn" to true), logout))
        assertEquals("AlreadyLoggedOut", heard(bundle("notLoggedIn" to true), logout))
        assertEquals("GeneralFailure", heard(Bundle(), logout))
        // The clear callback ran exactly once across the three answers.
        assertEquals(1, cleared)
    }

    @Test
    fun healthCheckCodesMapToStatusErrors() {
        // The 18 codes from -1 to 16 give 14 errors in this order, so four codes in that range map
        // to nothing and are dropped.
        assertEquals(
            listOf(StatusCheckError.UNSUPPORTED_DEVICE, StatusCheckError.UPDATED_REQUIRED, StatusCheckError.TERMINAL_UPDATING,
                StatusCheckError.TERMINAL_RECONCILING, StatusCheckError.NFC_DISABLED, StatusCheckError.NFC_NOT_FOUND,
                StatusCheckError.LOCATION_MISSING, StatusCheckError.CONNECTIVITY_UNAVAILABLE, StatusCheckError.NOT_SECURE,
                StatusCheckError.DEV_MODE_ON, StatusCheckError.LOCATION_PERMISSION_MISSING, StatusCheckError.VPN_DETECTED,
                StatusCheckError.OPERATION_NOT_SUPPORTED, StatusCheckError.PHONE_STATE_DISABLED),
            (-1..16).toList().toIntArray().toStatusCheckErrors()
        )
        // An array of only unmapped codes gives null rather than an empty list.
        assertNull(intArrayOf(1, -1, 99).toStatusCheckErrors())
        assertNull(intArrayOf().toStatusCheckErrors())
    }
}
