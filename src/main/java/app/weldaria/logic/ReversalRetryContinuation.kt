package app.weldaria.logic

import io.weldaria.sdk.utils.listeners.ReversalListener

/**
 * Runs the reversal again with the original arguments.
 */
internal class ReversalRetryContinuation(
    private val weldaRiaLogic: WeldaRiaLogicBase,
    private val uuid: String?,
    private val first: Boolean,
    private val second: Boolean,
    private val timeout: Long,
    private val listener: ReversalListener
) {
    /**
     * The stored arguments are passed unchanged, so every retry uses the same uuid, flags and
     * timeout.
     */
    suspend fun invoke() = weldaRiaLogic.reversal(uuid, first, second, timeout, listener)

}
