/*
 * Binds a session listener and two fallback actions at construction so a payment session response
 * needs only its bundle, which is passed to handleSessionResponse.
 */
package app.weldaria.logic

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.SessionListener

class PaymentSessionBundleStep(
    private val onNotAuthenticated: suspend () -> Unit,
    private val onUpdateRequired: suspend () -> Unit,
    private val listener: SessionListener
) {
    suspend operator fun invoke(bundle: Bundle) {
        handleSessionResponse(
            bundle = bundle,
            onNotAuthenticated = onNotAuthenticated,
            onUpdateRequired = onUpdateRequired,
            listener = listener
        )
    }
}
