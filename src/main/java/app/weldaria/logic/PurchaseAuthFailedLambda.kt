/*
 * Turns an authentication error message into PurchaseFailure.AuthenticationFailed and hands it to
 * the purchase listener's onPurchaseFailed callback.
 */
package app.weldaria.logic

import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.listeners.PurchaseListener

class PurchaseAuthFailedLambda(private val listener: PurchaseListener) {

    suspend operator fun invoke(errorMessage: String) {
        listener.onPurchaseFailed(
            PurchaseFailure.AuthenticationFailed(errorMessage)
        )
    }
}
