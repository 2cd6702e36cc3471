/*
 * The host app's part, on a Robolectric device where the payment plugin stand-in is installed:
 * builds WeldaRia, runs setup and then a purchase of the amount given as -Damount, and prints what
 * each listener receives. README.md gives the command.
 */
import io.weldaria.sdk.Environments
import io.weldaria.sdk.WeldaRia
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.PurchaseListener
import io.weldaria.sdk.utils.listeners.SetupListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.android.Screens
import stubs.plugin.PaymentPlugin

@RunWith(RobolectricTestRunner::class)
class PurchaseExample {
    @Test
    fun run() {
        // Reads the amount system property as a Long, defaulting to 1500; text that is not a whole
        // number makes toLong throw NumberFormatException before WeldaRia is built.
        val amount = System.getProperty("amount", "1500").toLong()
        val context = RuntimeEnvironment.getApplication()
        // PaymentPlugin is installed on the Robolectric application before WeldaRia is built, so
        // it is already present when setup runs.
        PaymentPlugin.install(context)
        val weldaRia = WeldaRia.Builder()
            .context(context)
            .authenticationData(AuthenticationData.Email("cashier@example.com", "10000001"))
            .environment(Environments.STAGING)
            .build()
        // Set by whichever callback ends the run: purchase approval, purchase failure or setup
        // failure; the lambda given to Screens.runUntil reads it.
        var finished = false
        val purchaseListener = object : PurchaseListener {
            override fun onPurchaseApproved(transactionData: TransactionData) {
                // A null receipts list makes !! throw a NullPointerException, and an empty one
                // makes first() throw NoSuchElementException, so only the first receipt is
                // printed.
                val receipt = transactionData.receipts!!.first()
                println("purchase approved: amount ${receipt.amount_authorized.value}, transaction ${receipt.transaction_uuid}")
                finished = true
            }

            override fun onPurchaseFailed(failure: PurchaseFailure) {
                println("purchase failed: $failure")
                finished = true
            }
        }
        weldaRia.setup(object : SetupListener {
            override fun onSetupCompleted() {
                println("setup completed")
                // The purchase is started only from onSetupCompleted, so it never runs before
                // setup has succeeded; its outcome goes to purchaseListener.
                weldaRia.purchase(amount, "example-1", enableReversalUi = true, finishTimeOut = 30, listener = purchaseListener)
            }

            override fun onSetupFailed(failure: SetupFailure) {
                println("setup failed: $failure")
                // Setting finished here too lets the run end without a purchase when setup fails.
                finished = true
            }
        })
        Screens.runUntil { finished }
        // close runs once the loop returns, whichever callback ended it.
        weldaRia.close()
    }
}
