/*
 * Four failure cases; InvalidStatus lists status-check errors, as the transaction page request
 * does for an unsupported SDK.
 */
package io.weldaria.sdk.utils.enums

sealed class GetDataFailure {
    data object GeneralFailure : GetDataFailure()
    data class InvalidStatus(val errors: List<StatusCheckError>) : GetDataFailure()
    data class AuthenticationFailed(val message: String) : GetDataFailure()
    data class FailureMessage(val message: String) : GetDataFailure()
}
