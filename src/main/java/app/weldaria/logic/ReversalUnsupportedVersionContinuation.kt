package app.weldaria.logic

import io.weldaria.sdk.utils.listeners.ReversalListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reports an unsupported SDK version for a reversal on the main dispatcher.
 */
internal class ReversalUnsupportedVersionContinuation(
    private val listener: ReversalListener
) {
    /**
     * Switches to the main dispatcher so the dispatch, and the listener, run there.
     */
    suspend fun invoke() = withContext(Dispatchers.Main) {
        ReversalUnsupportedVersionDispatch(listener).invoke()
    }
}
