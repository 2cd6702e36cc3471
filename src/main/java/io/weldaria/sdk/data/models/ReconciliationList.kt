/*
 * Holds a count and its reconciliation receipts; a missing reconciliations key deserializes to an
 * empty list.
 */
package io.weldaria.sdk.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReconciliationList(
    val count: Int,
    @SerialName("reconciliations")
    val reconciliations: List<ReconciliationReceipt> = emptyList()
)
