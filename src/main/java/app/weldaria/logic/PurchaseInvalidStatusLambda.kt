/*
 * Wraps the status-check errors it receives, unchanged and in their order, in
 * PurchaseFailure.InvalidStatus and passes that to the listener's onPurchaseFailed.
 */
package app.weldaria.logic

import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.PurchaseListener

class PurchaseInvalidStatusLambda(private val listener: PurchaseListener) {

    suspend operator fun invoke(errors: List<StatusCheckError>) {
        listener.onPurchaseFailed(
            PurchaseFailure.InvalidStatus(errors)
        )
    }
}
