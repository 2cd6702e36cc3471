/*
 * Reports a payment session failure whose only status error is an unsupported SDK version, with
 * the listener callback delivered on the main dispatcher.
 */
package app.weldaria.logic

import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.SessionListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PaymentUnsupportedVersionHandler(
    private val listener: SessionListener
) {
    suspend operator fun invoke() {
        // Switching to Main lets callers invoke this from any coroutine context; the call suspends
        // until the callback returns.
        withContext(Dispatchers.Main) {
            listener.onSessionFailed(
                SessionFailure.InvalidStatus(
                    listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)
                )
            )
        }
    }
}
