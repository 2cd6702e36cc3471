/*
 * Keeps every argument of a reversal call so it can be repeated after a plugin install check; the
 * same listener either goes to the repeated call or receives the NOT_INSTALLED failure.
 */
package app.weldaria.logic

import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.ReversalListener

/**
 * Retries the reversal if the plugin is installed, otherwise reports it as not installed.
 */
internal class ReversalInstallRequiredContinuation(
    private val weldaRiaLogic: WeldaRiaLogicBase,
    private val transactionUuid: String?,
    private val enableBeep: Boolean,
    private val showLoader: Boolean,
    private val timeout: Long,
    private val listener: ReversalListener
) {
    /**
     * The check runs on each invoke, not at construction, so an install finished after this object
     * was built is seen.
     */
    suspend fun invoke() =
        if (weldaRiaLogic.checkPluginInstalled()) {
            weldaRiaLogic.reversal(transactionUuid, enableBeep, showLoader, timeout, listener)
        } else
            listener.onReversalFailed(
                ReversalFailure.InvalidStatus(
                    listOf(
                        StatusCheckError.NOT_INSTALLED
                    )
                )
            )

}
