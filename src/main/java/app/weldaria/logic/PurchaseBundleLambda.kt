/*
 * Keeps the not-authenticated and update-required suspend callbacks with the listener, and passes
 * each response Bundle along with all three to handlePurchaseResponse.
 */
package app.weldaria.logic

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.PurchaseListener

class PurchaseBundleLambda(
    private val onNotAuthenticated: suspend () -> Unit,
    private val onUpdateRequired: suspend () -> Unit,
    private val listener: PurchaseListener
) {

    suspend operator fun invoke(bundle: Bundle) {
        handlePurchaseResponse(bundle, onNotAuthenticated, onUpdateRequired, listener)
    }
}
