package app.weldaria.logic

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.GetReconcileListener

class ReconciliationBundleHandler(
    private val listener: GetReconcileListener,
    private val onNotAuthenticated: suspend () -> Unit,
    private val onUpdateRequired: suspend () -> Unit
) {
    /**
     * The listener and the fallback callbacks are fixed at construction, so a reconcile
     * response needs only its bundle.
     */
    suspend operator fun invoke(bundle: Bundle) {
        handleGetReconcileResponse(
            listener = listener,
            bundle = bundle,
            onNotAuthenticated = onNotAuthenticated,
            onUpdateRequired = onUpdateRequired
        )
    }
}
