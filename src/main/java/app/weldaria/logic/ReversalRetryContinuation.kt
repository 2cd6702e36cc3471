package app.weldaria.logic

import io.weldaria.sdk.utils.listeners.ReversalListener

/**
 * Runs the reversal again with the original arguments.
 */
internal class ReversalRetryContinuation(
    private val weldaRiaLogic: WeldaRiaLogicBase,
    private val transactionUuid: String?,
    private val enableBeep: Boolean,
    private val showLoader: Boolean,
    private val timeout: Long,
    private val listener: ReversalListener
) {
    /**
     * The stored arguments are passed unchanged, so every retry uses the same transactionUuid,
     * flags and timeout.
     */
    suspend fun invoke() = weldaRiaLogic.reversal(transactionUuid, enableBeep, showLoader, timeout, listener)

}
