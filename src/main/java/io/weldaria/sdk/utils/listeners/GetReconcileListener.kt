/*
 * Receives one reconciliation receipt found by a lookup, possibly null, or the lookup's failure.
 */
package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.utils.enums.GetDataFailure

interface GetReconcileListener {
    fun onSuccess(reconciliationReceipt: ReconciliationReceipt?)
    fun onFailure(failure: GetDataFailure)
}
