package app.weldaria.logic

import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.listeners.ReversalListener

/**
 * Reports a failed authentication as a reversal failure.
 */
internal class ReversalAuthFailureContinuation(
    private val listener: ReversalListener
) {
    /**
     * The string becomes the AuthenticationFailed payload unchanged.
     */
    suspend fun invoke(message: String) =
        listener.onReversalFailed(ReversalFailure.AuthenticationFailed(message))

}
