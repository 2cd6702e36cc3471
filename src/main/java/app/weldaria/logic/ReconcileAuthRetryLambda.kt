/*
 * Runs the reconciliation lookup again for the stored uuid through logic.getReconciliationByUuid,
 * sending its outcome to the same listener.
 */
package app.weldaria.logic

import io.weldaria.sdk.utils.listeners.GetReconcileListener

class ReconcileAuthRetryLambda(
    private val logic: WeldaRiaLogicBase,
    private val reconciliationUuid: String,
    private val listener: GetReconcileListener
) {

    suspend operator fun invoke() {
        logic.getReconciliationByUuid(reconciliationUuid, listener)
    }
}
