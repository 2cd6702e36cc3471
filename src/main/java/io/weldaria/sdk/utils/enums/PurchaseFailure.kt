/*
 * Purchase failure cases; PurchaseDeclined carries the TransactionData, whose receipts may be
 * null, while PurchaseRejected carries only a message.
 */
package io.weldaria.sdk.utils.enums

sealed class PurchaseFailure {
    data object GeneralFailure : PurchaseFailure()
    data class InvalidStatus(val errors: List<StatusCheckError>) : PurchaseFailure()
    data class AuthenticationFailed(val message: String) : PurchaseFailure()
    data class PurchaseDeclined(val transactionData: TransactionData) : PurchaseFailure()
    data class PurchaseRejected(val message: String) : PurchaseFailure()
}
