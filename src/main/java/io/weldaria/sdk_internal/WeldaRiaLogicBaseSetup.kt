/*
 * Starts a login after setup and turns its outcome into setup listener calls. A successful login
 * reports onSetupSuccess. A login failure or a login error is mapped to a result whose message
 * starts with "(SetupFailure)" and is handed to onSetupFail. The three handlers are built first
 * and then passed to login as its callbacks.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.SetupListener

internal suspend fun WeldaRiaLogicBase.loginAfterSetup(
    enableUiDismiss: Boolean,
    setupListener: SetupListener
) {
    val onSuccess = onLoginSuccess(setupListener)
    val onFailure = onLoginFailure(setupListener)
    val onError = onLoginError(setupListener)
    // the leading timeout parameter keeps its default value
    this.login(
        enableUiDismiss = enableUiDismiss,
        onSuccess = onSuccess,
        onFailure = onFailure,
        onError = onError
    )
}


private fun WeldaRiaLogicBase.onLoginError(setupListener: SetupListener): (WeldaRiaInternalError) -> Unit =
    { logoutCallback ->
        val logStr = "login error: ${getFullErrorMsg(logoutCallback)}"
        setupListener.onSetupFail(mapToWeldaRiaError(logoutCallback, "(SetupFailure) $logStr"))
    }

private fun onLoginFailure(setupListener: SetupListener): (WeldaRiaInternalFailur) -> Unit =
    { weldariaFailure ->
        setupListener.onSetupFail(
            mapInternalFailureToFailure(
                weldariaFailure,
                "(SetupFailure) failed login: ${weldariaFailure.msg}"
            )
        )
    }

private fun onLoginSuccess(setupListener: SetupListener): (LoginData) -> Unit =
    {
        setupListener.onSetupSuccess()
    }
