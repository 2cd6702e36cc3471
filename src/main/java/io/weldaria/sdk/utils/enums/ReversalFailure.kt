/*
 * Four reversal failure cases, matching GetDataFailure case for case but a distinct type, so they
 * cannot be mixed.
 */
package io.weldaria.sdk.utils.enums

sealed class ReversalFailure {
    data object GeneralFailure : ReversalFailure()
    data class InvalidStatus(val errors: List<StatusCheckError>) : ReversalFailure()
    data class AuthenticationFailed(val message: String) : ReversalFailure()
    data class FailureMessage(val message: String) : ReversalFailure()
}
