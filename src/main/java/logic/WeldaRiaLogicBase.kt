package logic

import android.os.Bundle
import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import io.weldaria.sdk.utils.listeners.PurchaseListener
import io.weldaria.sdk.utils.listeners.ReconcileListener
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Base WeldaRia logic; holds the suspend actions used by its purchase and reconciliation flows.
 */
internal open class WeldaRiaLogicBase {

    /**
     * Action to execute during reconcile operations.
     */
    open class ReconcileAction(
        private val listener: ReconcileListener
    ) {
        suspend operator fun invoke(
            bundle: Bundle,
            onSuccess: suspend () -> Unit,
            onError: suspend () -> Unit
        ) {
            // handleReconcileResponse takes the listener last, while the reconciliation list page
            // handler takes it first, so keep the argument order when editing either call.
            handleReconcileResponse(bundle, onSuccess, onError, listener)
        }
    }

    /**
     * Action to execute during reconciliation list page operations.
     */
    open class ReconciliationListPageAction(
        private val listener: GetReconciliationPageListener
    ) {
        suspend operator fun invoke(
            bundle: Bundle,
            onSuccess: suspend () -> Unit,
            onError: suspend () -> Unit
        ) {
            // The listener is passed first here, unlike the reconcile handler.
            handleGetReconciliationListPageResponse(listener, bundle, onSuccess, onError)
        }
    }

    /**
     * Coroutine class to handle reconciliation when user is not authenticated.
     */
    open class ReconciliationNotAuthenticatedCoroutine(
        private val logic: WeldaRiaLogicBase,
        private val page: Int,
        private val pageSize: Int,
        private val startTime: LocalDateTime,
        private val endTime: LocalDateTime,
        private val listener: GetReconciliationPageListener
    ) {
        suspend operator fun invoke() {
            // Reconciliation always logs in with useLocal = true, whereas the purchase flow passes
            // its own useLocal through; on success the same page, pageSize and time range are
            // requested again.
            logic.login(useLocal = true,
                onSuccess = {
                    logic.getReconciliationListPage(page, pageSize, startTime, endTime, listener)
                },
                onInvalidStatus = { errors ->
                    listener.onFailure(GetDataFailure.InvalidStatus(errors))
                },
                ifAuthFailed = { error ->
                    listener.onFailure(GetDataFailure.AuthenticationFailed(error))
                })
        }
    }

    /**
     * Coroutine class to handle purchase when user is not authenticated.
     */
    open class PurchaseNotAuthenticatedCoroutine(
        private val logic: WeldaRiaLogicBase,
        private val useLocal: Boolean,
        private val sessionUuid: UUID,
        private val amount: Long,
        private val reference: String,
        private val enableReversal: Boolean,
        private val enablePrint: Boolean,
        private val timeout: Long,
        private val listener: PurchaseListener
    ) {
        suspend operator fun invoke() {
            // The retry reuses the same sessionUuid and arguments, so it continues the original
            // purchase session rather than starting a new one.
            logic.login(
                useLocal = useLocal,
                onSuccess = {
                    logic.purchaseNotAuthRetry(
                        sessionUuid,
                        amount,
                        reference,
                        enableReversal,
                        enablePrint,
                        useLocal,
                        timeout,
                        listener
                    )
                },
                onInvalidStatus = { errors ->
                    listener.onPurchaseFailed(PurchaseFailure.InvalidStatus(errors))
                },
                ifAuthFailed = { error ->
                    listener.onPurchaseFailed(PurchaseFailure.AuthenticationFailed(error))
                }
            )
        }
    }

    /**
     * Coroutine class to handle reconciliation when installation is required:
     * retries once installed, otherwise reports NOT_INSTALLED.
     */
    open class VersionNotInstalledReconciliationCoroutine(
        private val logic: WeldaRiaLogicBase,
        private val page: Int,
        private val pageSize: Int,
        private val startTime: LocalDateTime,
        private val endTime: LocalDateTime,
        private val listener: GetReconciliationPageListener
    ) {
        suspend operator fun invoke() {
            // The installation is checked once: if it is still missing, the request is not retried
            // again and NOT_INSTALLED is reported to the listener.
            if (logic.checkPluginInstalled()) {
                logic.getReconciliationListPage(page, pageSize, startTime, endTime, listener)
            } else {
                listener.onFailure(
                    GetDataFailure.InvalidStatus(
                        listOf(StatusCheckError.NOT_INSTALLED)
                    )
                )
            }
        }
    }

    /**
     * Coroutine class to handle purchase when the SDK version is unsupported.
     */
    open class VersionUnsupportedPurchaseCoroutine(
        private val listener: PurchaseListener
    ) {
        /**
         * No retry is attempted; an unsupported SDK version always ends in
         * UNSUPPORTED_SDK_VERSION.
         */
        suspend operator fun invoke() {
            // Only this path switches to Dispatchers.Main before notifying; the other failure
            // callbacks in this file don't change context themselves and run wherever they are
            // invoked.
            withContext(Dispatchers.Main) {
                listener.onPurchaseFailed(
                    PurchaseFailure.InvalidStatus(
                        listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)
                    )
                )
            }
        }
    }
}
