package app.weldaria.logic

import android.os.Bundle
import io.weldaria.sdk.utils.enums.StatusCheckError

/**
 * Passes the login result bundle on to the login response handling.
 */
internal class LoginContinuation(
    private val bundle: Bundle,
    private val onSessionUuid: suspend (String) -> Unit,
    private val onStatusErrors: suspend (List<StatusCheckError>) -> Unit,
    private val onPluginUpdate: suspend (String) -> Unit,
    private val onRetry: suspend () -> Unit
) {
    suspend fun invoke(
    ) {
        // Only forwards the stored bundle and callbacks; handleLoginResponse decides which one
        // runs, mapping onSessionUuid to onSessionCreated and onPluginUpdate to
        // onPluginUpdateRequired.
        handleLoginResponse(
            bundle = bundle,
            onSessionCreated = onSessionUuid,
            onStatusCheckFailed = onStatusErrors,
            onPluginUpdateRequired = onPluginUpdate,
            onRetry = onRetry
        )
    }
}
