package app.weldaria.logic

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener

/**
 * Tells the listener that the transaction page request failed because of an unsupported SDK
 * version.
 */
internal class TransactionListUnsupportedVersionCoroutine(
    private val listener: GetTransactionPageListener
) {
    /**
     * This is not a suspend function, so callers choose the thread; the continuation wraps it in
     * Dispatchers.Main.
     */
    fun invoke() {
        listener.onFailure(
            GetDataFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION))
        )
    }
}
