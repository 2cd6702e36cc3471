/*
 * Replays a purchase only once the plugin is present. When invoked, it asks
 * logic.checkPluginInstalled(). If that returns true, it resends the stored purchase arguments
 * through logic.purchase with the same listener. Otherwise the listener gets InvalidStatus holding
 * only NOT_INSTALLED.
 */
package app.weldaria.logic

import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.PurchaseListener
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

class PurchaseInstallRequiredLambda(
    private val logic: WeldaRiaLogicBase,
    private val transactionUuid: UUID?,
    private val amount: Long,
    private val customerReferenceNumber: String?,
    private val showLoader: Boolean,
    private val enableBeep: Boolean,
    private val forceDemoMode: Boolean,
    private val timeout: Long,
    private val listener: PurchaseListener
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // The check happens when this lambda runs, not when it is built, so it sees the install
        // state at that moment.
        if (logic.checkPluginInstalled()) {
            logic.purchase(transactionUuid, amount, customerReferenceNumber, showLoader, enableBeep, forceDemoMode, timeout, listener)
        } else {
            listener.onPurchaseFailed(
                PurchaseFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED))
            )
        }
    }
}
