package app.weldaria.logic

import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.listeners.SessionListener

class PaymentNotAuthenticatedHandler(
    private val weldaRia: WeldaRiaLogicBase,
    private val refresh: Boolean,
    private val uuid: String,
    private val timeout: Long,
    private val isPaymentSession: Boolean,
    private val forceShowUI: Boolean,
    private val listener: SessionListener
) {
    suspend operator fun invoke() {
        // The retry repeats the original paymentSession call with identical arguments. Status
        // errors and authentication messages both reach this listener as session failures.
        weldaRia.login(
            showLoader = refresh,
            onSuccess = {
                weldaRia.paymentSession(uuid, timeout, isPaymentSession, forceShowUI, refresh, listener)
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
