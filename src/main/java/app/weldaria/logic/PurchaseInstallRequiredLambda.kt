package app.weldaria.logic

import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.PurchaseListener
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

class PurchaseInstallRequiredLambda(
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

    @Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
    suspend operator fun invoke(scope: CoroutineScope) {
        // The purchase runs only when checkPluginInstalled returns true, using the arguments
        // captured at construction.
        if (logic.checkPluginInstalled()) {
            logic.purchase(uuid, timeout, reference, first, second, third, extraTimeout, listener)
        } else {
            // Otherwise the listener gets a single NOT_INSTALLED status error and no purchase is
            // attempted.
            listener.onPurchaseFailed(
                PurchaseFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED))
            )
        }
    }
}
