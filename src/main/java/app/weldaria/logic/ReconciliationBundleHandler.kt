package app.weldaria.logic

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.GetReconcileListener

class ReconciliationBundleHandler(
    private val listener: GetReconcileListener,
    private val onReady: suspend () -> Unit,
    private val onError: suspend () -> Unit
) {
    /**
     * The listener and the ready/error callbacks are fixed at construction, so a reconcile
     * response needs only its bundle.
     */
    suspend operator fun invoke(bundle: Bundle) {
        handleGetReconcileResponse(
            listener = listener,
            bundle = bundle,
            onNotAuthenticated = onReady,
            onUpdateRequired = onError
        )
    }
}
