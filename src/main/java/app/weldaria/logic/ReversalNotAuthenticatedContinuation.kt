package app.weldaria.logic

import io.weldaria.sdk.utils.listeners.ReversalListener

/**
 * Logs in first and retries the reversal afterwards; failures go to the listener.
 */
internal class ReversalNotAuthenticatedContinuation(
    private val weldaRiaLogic: WeldaRiaLogicBase,
    private val showLoader: Boolean,
    private val transactionUuid: String?,
    private val enableBeep: Boolean,
    private val timeout: Long,
    private val listener: ReversalListener
) {
    /**
     * The login dialog shows only when showLoader is true; login status errors reach the listener
     * as InvalidStatus, and the onFailure string arrives as AuthenticationFailed.
     */
    suspend fun invoke() =
        weldaRiaLogic.login(
            showLoader = showLoader,
            onSuccess = ReversalRetryContinuation(weldaRiaLogic, transactionUuid, enableBeep, showLoader, timeout, listener)::invoke,
            onStatusCheckFailed = ReversalStatusFailureContinuation(listener)::invoke,
            onFailure = ReversalAuthFailureContinuation(listener)::invoke
        )

}
