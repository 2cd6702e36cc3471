package io.weldaria.sdk.utils.enums

import io.weldaria.sdk.data.models.TransactionReceipt

/**
 * Receipts of a transaction; isNewTransaction is null where the plugin sends no such flag.
 */
data class TransactionData(
    val receipts: List<TransactionReceipt>?,
    val isNewTransaction: Boolean?
)
