/*
 * Receives the receipt of a finished reconciliation, which may be null, or the failure that ended
 * it.
 */
package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.utils.enums.ReconcileFailure

interface ReconcileListener {
    fun onReconcileFinished(reconciliationReceipt: ReconciliationReceipt?)
    fun onReconcileFailed(failure: ReconcileFailure)
}
