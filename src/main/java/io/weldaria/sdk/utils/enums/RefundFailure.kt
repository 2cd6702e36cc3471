/*
 * Six refund failure cases; RefundDeclined keeps the TransactionData, whose receipt list may be
 * null, RefundRejected only a message, and InvalidAdminPin nothing.
 */
package io.weldaria.sdk.utils.enums

sealed class RefundFailure {
    data object GeneralFailure : RefundFailure()
    data object InvalidAdminPin : RefundFailure()
    data class InvalidStatus(val errors: List<StatusCheckError>) : RefundFailure()
    data class AuthenticationFailed(val message: String) : RefundFailure()
    data class RefundDeclined(val transactionData: TransactionData) : RefundFailure()
    data class RefundRejected(val message: String) : RefundFailure()
}
