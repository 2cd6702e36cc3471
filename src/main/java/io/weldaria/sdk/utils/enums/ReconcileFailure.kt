/*
 * Five reconcile failure cases; InvalidAdminPin, like GeneralFailure, carries no data, while the
 * other three carry status errors or messages.
 */
package io.weldaria.sdk.utils.enums

sealed class ReconcileFailure {
    data object GeneralFailure : ReconcileFailure()
    data object InvalidAdminPin : ReconcileFailure()
    data class InvalidStatus(val errors: List<StatusCheckError>) : ReconcileFailure()
    data class AuthenticationFailed(val message: String) : ReconcileFailure()
    data class FailureMessage(val message: String) : ReconcileFailure()
}
