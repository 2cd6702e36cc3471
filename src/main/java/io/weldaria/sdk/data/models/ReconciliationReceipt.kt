/*
 * One reconciliation as deserialized by kotlinx.serialization: ids, merchant, tid, date and time
 * as strings, and the per-scheme figures that ReconcileReceiptActivity lays out on its receipt.
 */
package io.weldaria.sdk.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReconciliationReceipt(
    @SerialName("id")
    val id: String,
    @SerialName("uuid")
    val uuid: String,
    @SerialName("merchant")
    val merchant: Merchant,
    @SerialName("tid")
    val tid: String,
    @SerialName("date")
    val date: String,
    @SerialName("time")
    val time: String,
    @SerialName("schemes")
    val schemes: List<ReconciliationSchemes>
)
