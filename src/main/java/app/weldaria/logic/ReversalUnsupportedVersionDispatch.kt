package app.weldaria.logic

import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.ReversalListener

/**
 * Tells the listener that the reversal failed because of an unsupported SDK version.
 */
internal class ReversalUnsupportedVersionDispatch(
    private val listener: ReversalListener
) {
    /**
     * This is not a suspend function, so callers choose the thread; the continuation wraps it in
     * Dispatchers.Main.
     */
    fun invoke() {
        listener.onReversalFailed(
            ReversalFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION))
        )
    }
}
