package app.weldaria.logic

import io.weldaria.sdk.utils.enums.StatusCheckError

/**
 * Logs in again if the plugin is installed, otherwise reports it as not installed.
 */
internal class LoginPluginUpdateContinuation(
    private val weldaRiaLogic: WeldaRiaLogicBase,
    private val timeout: Long,
    private val showLoader: Boolean,
    private val onSuccess: suspend () -> Unit,
    private val onStatusErrors: suspend (List<StatusCheckError>) -> Unit,
    private val onFailure: suspend (String) -> Unit
) {
    suspend fun invoke(
    ) {
        // Install state is checked once; a missing plugin goes to onStatusErrors as NOT_INSTALLED,
        // and login is not attempted.
        if (weldaRiaLogic.checkPluginInstalled()) {
            // The stored timeout is passed as the timeout argument.
            weldaRiaLogic.login(
                timeout = timeout,
                showLoader = showLoader,
                onSuccess = onSuccess,
                onStatusCheckFailed = onStatusErrors,
                onFailure = onFailure
            )
        } else {
            onStatusErrors.invoke(
                listOf(StatusCheckError.NOT_INSTALLED)
            )
        }
    }
}
