/*
 * Passes the received status-check errors, unchanged, to the reconcile listener's onFailure as
 * GetDataFailure.InvalidStatus, so status problems are reported as data failures.
 */
package app.weldaria.logic

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconcileListener

class ReconcileInvalidStatusLambda(private val listener: GetReconcileListener) {

    suspend operator fun invoke(errors: List<StatusCheckError>) {
        listener.onFailure(
            GetDataFailure.InvalidStatus(errors)
        )
    }
}
