package app.weldaria.logic

import android.os.Bundle
import io.weldaria.sdk.utils.enums.LogoutFailure
import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.listeners.LogoutListener
import io.weldaria.sdk.utils.listeners.SetupListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class WeldaRiaLogicBase {

    private class LogoutBundleLambda(
        private val invokeAction: () -> Unit,
        private val listener: LogoutListener
    ) {
        suspend operator fun invoke(bundle: Bundle) {
            // The plain callback is passed where a suspend function is expected
            handleLogoutResponse(invokeAction, bundle, listener)
        }
    }

    private class LogoutInstallCheckLambda(
        private val base: WeldaRiaLogicBase,
        private val authenticated: Boolean,
        private val listener: LogoutListener
    ) {
        suspend operator fun invoke(scope: CoroutineScope) {
            // Logout runs only when the plugin check passes. Otherwise the listener gets
            // NotInstalled and logout is never called.
            if (base.checkPluginInstalled()) {
                base.logout(authenticated, listener)
            } else {
                listener.onLogoutFailed(LogoutFailure.NotInstalled)
            }
        }
    }

    private class LogoutVersionLambda(private val listener: LogoutListener) {
        suspend operator fun invoke(scope: CoroutineScope) {
            // The listener is called only after switching to the main dispatcher.
            withContext(Dispatchers.Main) {
                listener.onLogoutFailed(LogoutFailure.GeneralFailure)
            }
        }
    }

    private class SetupAuthLambda(
        private val base: WeldaRiaLogicBase,
        private val authenticated: Boolean,
        private val listener: SetupListener
    ) {
        /**
         * Each performSetup outcome is mapped onto exactly one SetupListener call.
         */
        suspend operator fun invoke(scope: CoroutineScope) = base.performSetup(
            isCurrentlyAuthenticated = authenticated,
            successCallback = { listener.onSetupCompleted() },
            failureCallback = { status -> listener.onSetupFailed(SetupFailure.InvalidStatus(status)) },
            authCallback = { message ->
                if (message.contains("Already")) {
                    // An auth message containing "Already" (a case-sensitive match) is reported as
                    // a completed setup, not a failure.
                    listener.onSetupCompleted()
                } else {
                    listener.onSetupFailed(SetupFailure.AuthenticationFailed(message))
                }
            }
        )
    }
}
