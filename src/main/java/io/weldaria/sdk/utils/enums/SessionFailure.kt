/*
 * Session failures: general, failed status checks with their errors, or failed authentication with
 * a message.
 */
package io.weldaria.sdk.utils.enums

sealed class SessionFailure {
    data object GeneralFailure : SessionFailure()
    data class InvalidStatus(val errors: List<StatusCheckError>) : SessionFailure()
    data class AuthenticationFailed(val message: String) : SessionFailure()
}
