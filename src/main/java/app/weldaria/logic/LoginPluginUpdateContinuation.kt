package app.weldaria.logic

import io.weldaria.sdk.utils.enums.StatusCheckError

/**
 * Logs in again if the plugin is installed, otherwise reports it as not installed.
 */
internal class LoginPluginUpdateContinuation(
    private val weldaRiaLogic: WeldaRiaLogicBase,
    private val timeout: Long,
    private val flag: Boolean,
    private val onRetry: suspend () -> Unit,
    private val onStatusErrors: suspend (List<StatusCheckError>) -> Unit,
    private val onSessionUuid: suspend (String) -> Unit
) {
    suspend fun invoke(
    ) {
        // Install state is checked once; a missing plugin goes to onStatusErrors as NOT_INSTALLED,
        // and login is not attempted.
        if (weldaRiaLogic.checkPluginInstalled()) {
            // The stored timeout is passed as the timeout argument.
            weldaRiaLogic.login(
                timeout = timeout,
                showLoader = flag,
                onSuccess = onRetry,
                onStatusCheckFailed = onStatusErrors,
                onFailure = onSessionUuid
            )
        } else {
            onStatusErrors.invoke(
                listOf(StatusCheckError.NOT_INSTALLED)
            )
        }
    }
}
