/*
 * Setup failures; NotInstalled is the one case beyond the general, status-check and authentication
 * failures.
 */
package io.weldaria.sdk.utils.enums

sealed class SetupFailure {
    data object GeneralFailure : SetupFailure()
    data object NotInstalled : SetupFailure()
    data class InvalidStatus(val errors: List<StatusCheckError>) : SetupFailure()
    data class AuthenticationFailed(val message: String) : SetupFailure()
}
