package app.weldaria.logic

import io.weldaria.sdk.utils.listeners.GetReconcileListener
import kotlinx.coroutines.CoroutineScope

/**
 * All three login callbacks share this listener, so both retry results and login failures reach
 * one caller.
 */
class ReconcileNotAuthenticatedLambda(
    private val logic: WeldaRiaLogicBase,
    private val reconciliationUuid: String,
    private val listener: GetReconcileListener
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // Log in, then retry the lookup; status and auth failures go to the listener
        logic.login(
            30L,
            true,
            ReconcileAuthRetryLambda(logic, reconciliationUuid, listener)::invoke,
            ReconcileInvalidStatusLambda(listener)::invoke,
            ReconcileAuthFailedLambda(listener)::invoke
        )
    }
}
