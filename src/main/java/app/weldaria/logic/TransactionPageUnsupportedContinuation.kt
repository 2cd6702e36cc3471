package app.weldaria.logic

import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reports an unsupported SDK version for a transaction page request on the main dispatcher.
 */
internal class TransactionPageUnsupportedContinuation(
    private val listener: GetTransactionPageListener
) {
    /**
     * The listener is called on the main dispatcher, whatever dispatcher the caller runs on.
     */
    suspend fun invoke() = withContext(Dispatchers.Main) {
        TransactionListUnsupportedVersionCoroutine(listener = listener).invoke()
    }
}
