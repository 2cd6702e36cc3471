package app.weldaria.logic

import io.weldaria.sdk.utils.listeners.PurchaseListener
import java.util.UUID

/**
 * Captures every purchase argument so purchase is repeated with identical uuid, reference, flags
 * and timeouts.
 */
class PurchaseNotAuthRetryLambda(
    private val logic: WeldaRiaLogicBase,
    private val uuid: UUID?,
    private val timeout: Long,
    private val reference: String?,
    private val first: Boolean,
    private val second: Boolean,
    private val third: Boolean,
    private val extraTimeout: Long,
    private val listener: PurchaseListener
) {

    suspend operator fun invoke() {
        logic.purchase(uuid, timeout, reference, first, second, third, extraTimeout, listener)
    }
}
