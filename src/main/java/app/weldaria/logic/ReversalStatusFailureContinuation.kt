/*
 * Lets a ReversalListener serve as a suspend callback that takes a status-check error list.
 */
package app.weldaria.logic

import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.ReversalListener

/**
 * Reports failed status checks as a reversal failure.
 */
internal class ReversalStatusFailureContinuation(
    private val listener: ReversalListener
) {
    /**
     * The list is forwarded as given, even when empty.
     */
    suspend fun invoke(errors: List<StatusCheckError>) =
        listener.onReversalFailed(ReversalFailure.InvalidStatus(errors))

}
