/*
 * Switches to Dispatchers.Main and runs ReconcileUnsupportedFailureLambda there, so the listener's
 * onFailure is called on the main thread before this suspends back.
 */
package app.weldaria.logic

import io.weldaria.sdk.utils.listeners.GetReconcileListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReconcileUnsupportedVersionLambda(
    private val listener: GetReconcileListener
) {

    suspend operator fun invoke() {
        withContext(Dispatchers.Main) {
            ReconcileUnsupportedFailureLambda(listener).invoke(this)
        }
    }
}
