/*
 * Passes an authentication error message, unchanged, to the reconcile listener's onFailure,
 * wrapped as GetDataFailure.AuthenticationFailed.
 */
package app.weldaria.logic

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetReconcileListener

class ReconcileAuthFailedLambda(private val listener: GetReconcileListener) {

    suspend operator fun invoke(errorMessage: String) {
        listener.onFailure(
            GetDataFailure.AuthenticationFailed(errorMessage)
        )
    }
}
