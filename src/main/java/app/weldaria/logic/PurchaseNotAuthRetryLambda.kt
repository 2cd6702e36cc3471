/*
 * Holds every argument of one purchase request so the same request can be sent again later.
 * Invoking it calls logic.purchase with exactly those stored values and listener, with no checks
 * first.
 */
package app.weldaria.logic

import io.weldaria.sdk.utils.listeners.PurchaseListener
import java.util.UUID

class PurchaseNotAuthRetryLambda(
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

    suspend operator fun invoke() {
        logic.purchase(transactionUuid, amount, customerReferenceNumber, showLoader, enableBeep, forceDemoMode, timeout, listener)
    }
}
