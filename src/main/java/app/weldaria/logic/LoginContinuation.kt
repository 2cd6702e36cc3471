package app.weldaria.logic

import android.os.Bundle
import io.weldaria.sdk.utils.enums.StatusCheckError

/**
 * Passes the login result bundle on to the login response handling.
 */
internal class LoginContinuation(
    private val onSessionUuid: suspend (String) -> Unit,
    private val onStatusErrors: suspend (List<StatusCheckError>) -> Unit,
    private val onFailure: suspend (String) -> Unit,
    private val onUpdateRequired: suspend () -> Unit
) {
    suspend fun invoke(
        bundle: Bundle
    ) {
        // Only forwards the bundle and stored callbacks; handleLoginResponse decides which one
        // runs, mapping onSessionUuid to onLoginSucceeded and onFailure to
        // onLoginFailed.
        handleLoginResponse(
            bundle = bundle,
            onLoginSucceeded = onSessionUuid,
            onHealthCheckFailed = onStatusErrors,
            onLoginFailed = onFailure,
            onUpdateRequired = onUpdateRequired
        )
    }
}
