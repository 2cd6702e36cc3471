package app.weldaria.logic

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.ReversalListener

/**
 * Adapts handleReverseResponse to a callback that takes only a Bundle, binding both actions and
 * the listener.
 */
internal class ReversalPageCoroutine(
    private val onNotAuthenticated: suspend () -> Unit,
    private val onUpdateRequired: suspend () -> Unit,
    private val listener: ReversalListener
) {

    suspend operator fun invoke(bundle: Bundle) {
        handleReverseResponse(bundle, onNotAuthenticated, onUpdateRequired, listener)
    }
}
