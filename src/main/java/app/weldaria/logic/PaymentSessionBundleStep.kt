package app.weldaria.logic

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.SessionListener

class PaymentSessionBundleStep(
    private val onReady: suspend () -> Unit,
    private val onError: suspend () -> Unit,
    private val listener: SessionListener
) {
    /**
     * Binds the session callbacks at construction, so handling a session response needs only the
     * bundle.
     */
    suspend operator fun invoke(bundle: Bundle) {
        handleSessionResponse(
            bundle = bundle,
            onNotAuthenticated = onReady,
            onUpdateRequired = onError,
            listener = listener
        )
    }
}
