/*
 * Recovers from an unauthenticated payment session by logging in and, once login succeeds,
 * starting the payment session again with the stored settings and listener.
 */
package app.weldaria.logic

import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.listeners.SessionListener

class PaymentNotAuthenticatedHandler(
    private val weldaRiaLogic: WeldaRiaLogicBase,
    private val forceDemoMode: Boolean,
    private val appId: String,
    private val timeout: Long,
    private val showLoader: Boolean,
    private val enableBeep: Boolean,
    private val listener: SessionListener
) {
    suspend operator fun invoke() {
        // The login loader follows forceDemoMode, not showLoader, while showLoader goes only to
        // the retried paymentSession; status-check errors and login messages each become a
        // listener session failure.
        weldaRiaLogic.login(
            showLoader = forceDemoMode,
            onSuccess = {
                weldaRiaLogic.paymentSession(appId, timeout, showLoader, enableBeep, forceDemoMode, listener)
            },
            onStatusCheckFailed = { errors ->
                listener.onSessionFailed(
                    SessionFailure.InvalidStatus(errors)
                )
            },
            onFailure = { message ->
                listener.onSessionFailed(
                    SessionFailure.AuthenticationFailed(message)
                )
            }
        )
    }
}
