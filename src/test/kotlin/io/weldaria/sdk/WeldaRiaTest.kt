/*
 * Runs the public WeldaRia API end to end against the PaymentPlugin stub installed in the
 * Robolectric app, checking what each listener hears and which requests the plugin receives. Every
 * test instance resets and installs the stub, builds a staging client that authenticates with a
 * jwt, and closes it afterwards. The answers helper hands a recording list to an API call, checks
 * that each entry is added on the main thread, and lets Screens run the started screens until
 * enough entries arrive; the one-line wrappers reduce one call to the single value its listener
 * heard.
 */
package io.weldaria.sdk

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import io.weldaria.sdk.data.models.ReconciliationList
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.Session
import io.weldaria.sdk.data.models.TransactionBannerList
import io.weldaria.sdk.install.GoogleInstallActivity
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.CancelFailure
import io.weldaria.sdk.utils.enums.CompatibilityFailure
import io.weldaria.sdk.utils.enums.DeviceCompatibility
import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.LogoutFailure
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.CancelListener
import io.weldaria.sdk.utils.listeners.CompatibilityListener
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
import io.weldaria.sdk.utils.listeners.SetupListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import stubs.android.Screens
import stubs.plugin.PaymentPlugin

@RunWith(RobolectricTestRunner::class)
class WeldaRiaTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Initializers and init blocks run in declaration order, so the stub is reset and installed
     * before weldaRia below is built.
     */
    init {
        PaymentPlugin.reset()
        PaymentPlugin.install(context)
    }

    /**
     * No setup call is made here: a test's first request goes out before any login, as the
     * purchase test shows.
     */
    private val weldaRia = WeldaRia.Builder()
        .context(context)
        .authenticationData(AuthenticationData.Jwt("token-1"))
        .environment(Environments.STAGING)
        .build()

    /**
     * Also runs after closedInstanceCallsNoListener has closed the client itself, so a second
     * close must not throw.
     */
    @After
    fun close() = weldaRia.close()

    /** Runs [call] and the screens it starts until its listener has heard [count] answers, on the main thread. */
    private fun answers(count: Int = 1, call: (MutableList<Any?>) -> Unit): List<Any?> {
        val heard = object : ArrayList<Any?>() {
            override fun add(element: Any?): Boolean {
                // Fails the test if any listener is called off the main thread.
                assertTrue(Looper.getMainLooper().isCurrentThread)
                return super.add(element)
            }
        }
        call(heard)
        Screens.runUntil { heard.size >= count }
        return heard
    }

    /**
     * single() also fails when more than one answer had arrived by the time Screens stopped.
     */
    private fun answer(call: (MutableList<Any?>) -> Unit) = answers(1, call).single()

    /**
     * A completed setup is recorded as the string "setup completed".
     */
    private fun setup() = answer { heard ->
        weldaRia.setup(object : SetupListener {
            override fun onSetupCompleted() { heard += "setup completed" }
            override fun onSetupFailed(failure: SetupFailure) { heard += failure }
        })
    }

    /**
     * The reference "order-<amount>" lets the purchase test find its own value in the receipt.
     */
    private fun purchase(amount: Long) = answer { heard ->
        weldaRia.purchase(amount, "order-$amount", enableReversalUi = true, finishTimeOut = 30, listener = object : PurchaseListener {
            override fun onPurchaseApproved(transactionData: TransactionData) { heard += transactionData }
            override fun onPurchaseFailed(failure: PurchaseFailure) { heard += failure }
        })
    }

    /**
     * The cast throws if the purchase failed, so tests built on an approved origin stop right
     * there.
     */
    private fun approvedUuid(amount: Long) =
        (purchase(amount) as TransactionData).receipts!!.single().transaction_uuid

    private fun refund(origin: String, amount: Long) = answer { heard ->
        weldaRia.refund(amount, origin, "refund-1", enableReversalUi = true, finishTimeOut = 30, listener = object : RefundListener {
            override fun onRefundApproved(transactionData: TransactionData) { heard += transactionData }
            override fun onRefundFailed(failure: RefundFailure) { heard += failure }
        })
    }

    private fun reverse(origin: String) = answer { heard ->
        weldaRia.reverse(origin, finishTimeOut = 30, listener = object : ReversalListener {
            override fun onReversalFinished(transactionData: TransactionData) { heard += transactionData }
            override fun onReversalFailed(failure: ReversalFailure) { heard += failure }
        })
    }

    private fun reconcile() = answer { heard ->
        weldaRia.reconcile(finishTimeOut = 30, listener = object : ReconcileListener {
            override fun onReconcileFinished(reconciliationReceipt: ReconciliationReceipt?) { heard += reconciliationReceipt }
            override fun onReconcileFailed(failure: ReconcileFailure) { heard += failure }
        })
    }

    private fun logout() = answer { heard ->
        weldaRia.logout(object : LogoutListener {
            override fun onLogoutCompleted() { heard += "logged out" }
            override fun onLogoutFailed(failure: LogoutFailure) { heard += failure }
        })
    }

    private fun compatibility() = answer { heard ->
        weldaRia.deviceCompatibility(object : CompatibilityListener {
            override fun onDeviceCompatible() { heard += "compatible" }
            override fun onDeviceIncompatible(failure: CompatibilityFailure) { heard += failure }
        })
    }

    @Test
    fun deviceWithNfcIsCompatible() {
        // With the NFC feature present the device is compatible.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        assertEquals("compatible", compatibility())
    }

    @Test
    fun deviceWithoutNfcIsIncompatibleUnlessAKnownTerminal() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, false)
        assertEquals(CompatibilityFailure.Incompatible(listOf(DeviceCompatibility.UNSUPPORTED_NFC)), compatibility())
        // Model P12 is accepted even though the NFC feature is still off.
        ShadowBuild.setModel("P12")
        assertEquals("compatible", compatibility())
    }

    @Test
    fun builderNeedsContextAuthenticationAndEnvironment() {
        // A client with all three parts sets up; each build below leaves out one part, context,
        // authentication or environment, and throws.
        assertEquals("setup completed", setup())
        assertThrows(IllegalArgumentException::class.java) {
            WeldaRia.Builder().authenticationData(AuthenticationData.UserEnter).environment(Environments.STAGING).build()
        }
        assertThrows(IllegalArgumentException::class.java) {
            WeldaRia.Builder().context(context).environment(Environments.STAGING).build()
        }
        assertThrows(IllegalArgumentException::class.java) {
            WeldaRia.Builder().context(context).authenticationData(AuthenticationData.UserEnter).build()
        }
    }

    @Test
    fun purchaseBeforeLoginLogsInRetriesAndIsApproved() {
        // No setup ran, so this purchase is the client's first request.
        val approved = purchase(1500) as TransactionData
        val receipt = approved.receipts!!.single()
        assertEquals("1500", receipt.amount_authorized.value)
        assertEquals("order-1500", receipt.customer_reference_number)
        // The approved purchase is flagged as a new transaction.
        assertEquals(true, approved.isNewTransaction)
        // Purchase first, then a login, then the purchase once more: commands 104, 100, 104.
        assertEquals(listOf(104, 100, 104), PaymentPlugin.requests.map { it.getInt("requestCommand") })
        // An amount of 0 fails with GeneralFailure, with the client already logged in.
        assertEquals(PurchaseFailure.GeneralFailure, purchase(0))
    }

    @Test
    fun refundNeedsAnApprovedOrigin() {
        val origin = approvedUuid(1500)
        // A partial refund of 500 against a 1500 purchase gets its own receipt for 500.
        val refund = (refund(origin, 500) as TransactionData).receipts!!.single()
        assertEquals("500", refund.amount_authorized.value)
        // An origin the stub never approved is rejected with the stub's message.
        assertEquals(RefundFailure.RefundRejected("No approved purchase with this uuid"), refund("unknown", 500))
    }

    @Test
    fun reversalFinishesOnce() {
        val origin = approvedUuid(700)
        val reversed = (reverse(origin) as TransactionData).receipts!!.single()
        // The reversal receipt keeps the purchase's uuid and is marked reversed.
        assertEquals(origin, reversed.transaction_uuid)
        assertTrue(reversed.is_reversed)
        // A second reversal of the same origin fails with the stub's message.
        assertEquals(ReversalFailure.FailureMessage("Transaction already reversed"), reverse(origin))
    }

    @Test
    fun reconcileTotalsThePurchasesByScheme() {
        // Worked example: purchases of 1000 and 500 both land under the MADA scheme as debit, so
        // its count is 2 and total "1500", while VISA counts 0.
        approvedUuid(1000)
        approvedUuid(500)
        val receipt = reconcile() as ReconciliationReceipt
        val mada = receipt.schemes.single { it.name.value == PaymentPlugin.MADA.scheme }
        assertEquals(2, mada.pos.debit.count)
        assertEquals("1500", mada.pos.debit.total)
        assertEquals(0, receipt.schemes.single { it.name.value == PaymentPlugin.VISA.scheme }.pos.total.count)
    }

    @Test
    fun sessionAnswersForItsId() {
        // Logs in first; the stub then answers with a closed session for the id asked.
        setup()
        val session = answer { heard ->
            weldaRia.session("S-42", enableTipping = false, enableSessionUi = false, finishTimeOut = 30, listener = object : SessionListener {
                override fun onSessionOpen(transactionData: TransactionData) { heard += transactionData }
                override fun onSessionClosed(session: Session?) { heard += session }
                override fun onSessionFailed(failure: SessionFailure) { heard += failure }
            })
        }
        assertEquals(Session("S-42", "closed"), session)
    }

    @Test
    fun transactionsAreFoundByUuidAndByPage() {
        // Three purchases of 100, 200 and 300, in that order.
        val first = approvedUuid(100)
        approvedUuid(200)
        approvedUuid(300)
        val found = answer { heard ->
            weldaRia.getTransactionByUuid(first, object : GetTransactionListener {
                override fun onSuccess(transactionData: TransactionData) { heard += transactionData }
                override fun onFailure(failure: GetDataFailure) { heard += failure }
            })
        } as TransactionData
        assertEquals("100", found.receipts!!.single().amount_authorized.value)
        val page = answer { heard ->
            weldaRia.getTransactionListPage(2, 2, null, null, object : GetTransactionPageListener {
                override fun onSuccess(transactionBannerList: TransactionBannerList?) { heard += transactionBannerList }
                override fun onFailure(failure: GetDataFailure) { heard += failure }
            })
        } as TransactionBannerList
        // Page 2 of size 2 holds only the third item, so it lists just "300", while count is the
        // total of 3, not the page size.
        assertEquals(3, page.count)
        assertEquals(listOf("300"), page.transactionBanners.map { it.amount_authorized })
    }

    @Test
    fun reconciliationsAreFoundByUuidAndByPage() {
        approvedUuid(100)
        // The receipt from reconcile() is looked up by its uuid and must come back equal.
        val reconciliation = reconcile() as ReconciliationReceipt
        val found = answer { heard ->
            weldaRia.getReconciliationByUuid(reconciliation.uuid, object : GetReconcileListener {
                override fun onSuccess(reconciliationReceipt: ReconciliationReceipt?) { heard += reconciliationReceipt }
                override fun onFailure(failure: GetDataFailure) { heard += failure }
            })
        }
        assertEquals(reconciliation, found)
        val page = answer { heard ->
            weldaRia.getReconciliationListPage(1, 10, null, null, object : GetReconciliationPageListener {
                override fun onSuccess(reconciliationList: ReconciliationList?) { heard += reconciliationList }
                override fun onFailure(failure: GetDataFailure) { heard += failure }
            })
        }
        // Page 1 of size 10 holds the only reconciliation, with count 1.
        assertEquals(ReconciliationList(1, listOf(reconciliation)), page)
    }

    @Test
    fun requestCancelHearsThePluginService() {
        approvedUuid(100)
        // requestCancel(true) hears two calls in order, "cancel false" then "reverse true", and
        // answers(2) waits for both.
        val heard = answers(2) { heard ->
            weldaRia.requestCancel(true, object : CancelListener {
                override fun onCancel(status: Boolean) { heard += "cancel $status" }
                override fun onCancelWithReverse(status: Boolean) { heard += "reverse $status" }
                override fun onCancelFailure(failure: CancelFailure) { heard += failure }
            })
        }
        assertEquals(listOf("cancel false", "reverse true"), heard)
        // Once both answers are in, no connection to the plugin service is left bound.
        assertEquals(emptyList<Any>(), shadowOf(context).boundServiceConnections)
        // With binding to the "pluginService" action refused, the cancel request ends in
        // GeneralFailure.
        shadowOf(context).declareActionUnbindable("pluginService")
        assertEquals(CancelFailure.GeneralFailure.INSTANCE, answer { refused ->
            weldaRia.requestCancel(false, object : CancelListener {
                override fun onCancel(status: Boolean) { refused += "cancel $status" }
                override fun onCancelWithReverse(status: Boolean) { refused += "reverse $status" }
                override fun onCancelFailure(failure: CancelFailure) { refused += failure }
            })
        })
    }

    @Test
    fun logoutEndsTheSessionOnce() {
        setup()
        assertEquals("logged out", logout())
        // A second logout fails with AlreadyLoggedOut.
        assertEquals(LogoutFailure.AlreadyLoggedOut.INSTANCE, logout())
    }

    @Test
    fun proxyMetaDataReachesThePluginWithTheNextRequest() {
        // Set before setup, the metadata rides on the next request, here the login.
        weldaRia.setProxyMetaData("proxy-1")
        setup()
        // last() is the request that setup sent.
        assertEquals("proxy-1", PaymentPlugin.requests.last().getString("proxyMetaData"))
    }

    @Test
    fun updatedAuthenticationIsSentWithTheNextLogin() {
        setup()
        // Switching to email makes the next login carry the email and no jwt.
        weldaRia.updateAuthentication(AuthenticationData.Email("cashier@example.com", "20000002"))
        setup()
        val login = PaymentPlugin.requests.last()
        assertEquals("cashier@example.com", login.getString("email"))
        assertNull(login.getString("jwt"))
    }

    @Test
    fun eachInstanceLogsInWithItsOwnCredentials() {
        setup()
        // A second client with email credentials logs in after the first logged in with its jwt;
        // the last request carries the second client's email.
        val other = WeldaRia.Builder().context(context).authenticationData(AuthenticationData.Email("cashier@example.com", "20000002"))
            .environment(Environments.STAGING).build()
        answer { heard ->
            other.setup(object : SetupListener {
                override fun onSetupCompleted() { heard += "setup completed" }
                override fun onSetupFailed(failure: SetupFailure) { heard += failure }
            })
        }
        // Closed here because @After closes only weldaRia.
        other.close()
        assertEquals("cashier@example.com", PaymentPlugin.requests.last().getString("email"))
    }

    @Test
    fun closedInstanceCallsNoListener() {
        // Closed before any request.
        weldaRia.close()
        val heard = mutableListOf<Any?>()
        weldaRia.setup(object : SetupListener {
            override fun onSetupCompleted() { heard += "setup completed" }
            override fun onSetupFailed(failure: SetupFailure) { heard += failure }
        })
        // Twenty rounds of idling with 5 ms sleeps give background work about 100 ms to post a
        // callback; none may arrive.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(emptyList<Any?>(), heard)
        // No activity was started, so the closed client never reached the plugin.
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun updateRequiredOpensTheInstallScreenThenGoesOn() {
        setup()
        // After login, health code 3 makes the next purchase open the install screen.
        PaymentPlugin.health = intArrayOf(3)
        var screens = 0
        val heard = mutableListOf<Any?>()
        weldaRia.purchase(900, null, enableReversalUi = true, finishTimeOut = 30, listener = object : PurchaseListener {
            override fun onPurchaseApproved(transactionData: TransactionData) { heard += transactionData }
            override fun onPurchaseFailed(failure: PurchaseFailure) { heard += failure }
        })
        Screens.runUntil {
            // The isFinishing check keeps an already finished screen from being counted again on
            // later passes; clearing health first lets the purchase go through.
            Screens.newest(GoogleInstallActivity::class.java)?.takeIf { !it.isFinishing }?.let {
                screens++
                PaymentPlugin.health = intArrayOf()
                it.finish()
            }
            heard.isNotEmpty()
        }
        // Exactly one install screen opened before the purchase was approved.
        assertEquals(1, screens)
        assertEquals("900", (heard.single() as TransactionData).receipts!!.single().amount_authorized.value)
    }

    @Test
    fun pluginScreenWithoutAnswerEndsInGeneralFailure() {
        // With the plugin's screen removed, no activity can take the request, and the purchase
        // ends in GeneralFailure.
        shadowOf(context.packageManager).removeActivity(ComponentName(PaymentPlugin.PACKAGE, "stubs.plugin.PluginActivity"))
        assertEquals(PurchaseFailure.GeneralFailure, purchase(1500))
    }
}
