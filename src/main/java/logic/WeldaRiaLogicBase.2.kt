package logic

import android.os.Bundle
import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import io.weldaria.sdk.utils.listeners.GetTransactionListener
import io.weldaria.sdk.utils.listeners.ReconcileListener
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each public request first checks the SDK version. If the check fails, it reports
 * UNSUPPORTED_SDK_VERSION to its listener on the main thread and goes no further.
 */
abstract class WeldaRiaLogicBase {

    /**
     * request a reconcile
     */
    suspend fun reconcile(
        customerReferenceNumber: UUID?,
        enableReversalForFailedTransaction: Boolean,
        enableReceiptUi: Boolean,
        orderReference: String?,
        timeout: Long,
        listener: ReconcileListener,
    ) {

        if (!checkVersion(1)) {
            withContext(Dispatchers.Main) {
                listener.onReconcileFailed(
                    ReconcileFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)),
                )
            }
        } else {
            // The reference is fixed before the handler is built, so a retry through the handler
            // reuses this UUID instead of drawing a new random one.
            val action = ReconcileNotAuthenticatedHandler(
                weldaRiaLogic = this,
                flagA = enableReceiptUi,
                uuid = customerReferenceNumber ?: UUID.randomUUID(),
                flagB = enableReversalForFailedTransaction,
                source = orderReference,
                timeout = timeout,
                listener = listener,
            )
            action()
        }
    }


    suspend fun getReconciliationListPage(
        listener: GetReconciliationPageListener,
        orderReference: String?,
    ) {
        if (!checkVersion(1)) {
            ListPageUnsupportedVersion(listener)()
        }

    }

    /**
     * Reports the unsupported-version failure to a page listener on the main thread.
     */
    class ListPageUnsupportedVersion(
        private val listener: GetReconciliationPageListener,
    ) {
        suspend operator fun invoke() = withContext(Dispatchers.Main) {
            listener.onFailure(
                GetDataFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)),
            )
        }
    }


    class TransactionBundleHandler(
        private val listener: GetTransactionListener,
        private val first: suspend () -> Unit, // onReverseClicked
        private val second: suspend () -> Unit, // onBackPressed
    ) {
        suspend operator fun invoke(bundle: Bundle) =
            handleGetTransactionByUuidResponse(listener, bundle, first, second)
    }

    /**
     * request a finished transaction by its uuid
     */
    suspend fun getTransactionByUuid(
        transactionUUID: String?,
        listener: GetTransactionListener,
    ) {
        // The same number gates the call and is sent with the request, so both change together.
        val version = 2
        if (!checkVersion(version)) {
            return withContext(Dispatchers.Main) {
                listener.onFailure(
                    GetDataFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)),
                )
            }
        }
        getTransactionByUuid(transactionUUID, version) { bundle ->
            withContext(Dispatchers.Main) {
                // Reverse re-enters the lookup through checkAndGetTransactionByUuid with true.
                // Back only forwards to the listener.
                val handler = TransactionBundleHandler(
                    listener,
                    { checkAndGetTransactionByUuid(true, transactionUUID, listener) }, // onReversePressed
                    { listener.onBackPressed() }, // onBackPressed
                )
                handler.invoke(bundle)
            }
        }
    }

    /**
     * If the plugin is installed, this restarts the whole request, version check included.
     * Otherwise it reports NOT_INSTALLED.
     */
    class TransactionInstallRequiredAction(
        private val weldaRiaLogic: WeldaRiaLogicBase,
        private val uuid: String?,
        private val listener: GetTransactionListener,
    ) {
        suspend operator fun invoke() {
            if (weldaRiaLogic.checkPluginInstalled()) {
                weldaRiaLogic.getTransactionByUuid(uuid, listener)
            } else {
                // This is not wrapped in Dispatchers.Main, so the listener runs on the caller's
                // context.
                listener.onFailure(
                    GetDataFailure.InvalidStatus(
                        listOf(StatusCheckError.NOT_INSTALLED),
                    ),
                )
            }
        }
    }

    class ReconcileUnsupportedVersion(
        private val listener: ReconcileListener,
    ) {
        suspend operator fun invoke() {
            withContext(Dispatchers.Main) {
                listener.onReconcileFailed(
                    ReconcileFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)),
                )
            }
        }
    }

    /**
     * If the plugin is installed, this restarts reconcile with the stored arguments, with bounceId
     * passed as the order reference. Otherwise it reports NOT_INSTALLED.
     */
    class ReconcileInstallRequiredAction(
        private val weldaRiaLogic: WeldaRiaLogicBase,
        private val uuid: UUID?,
        private val enableReversalForFailedTransaction: Boolean,
        private val enableReceiptUi: Boolean,
        private val bounceId: String?,
        private val timeout: Long,
        private val listener: ReconcileListener,
    ) {
        suspend operator fun invoke() {
            if (weldaRiaLogic.checkPluginInstalled()) {
                weldaRiaLogic.reconcile(
                    uuid,
                    enableReversalForFailedTransaction,
                    enableReceiptUi,
                    bounceId,
                    timeout,
                    listener,
                )
            } else {
                listener.onReconcileFailed(
                    ReconcileFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED)),
                )
            }
        }
    }

    /**
     * flagA carries enableReceiptUi and flagB carries enableReversalForFailedTransaction.
     */
    class ReconcileNotAuthenticatedHandler(
        private val weldaRiaLogic: WeldaRiaLogicBase,
        private val flagA: Boolean,
        private val uuid: UUID?,
        private val flagB: Boolean,
        private val source: String?,
        private val timeout: Long,
        private val listener: ReconcileListener,
    ) {
        suspend operator fun invoke() {
            // flagA (receipt UI) is also passed to checkAndReconcile. Status and authentication
            // failures reach the listener as InvalidStatus and AuthenticationFailed.
            weldaRiaLogic.checkAndReconcile(flagA,
                suspendedAction = {
                    weldaRiaLogic.reconcile(
                        uuid,
                        flagB,
                        flagA,
                        source,
                        timeout,
                        listener,
                    )
                },
                onInvalidStatus = { reasons ->
                    listener.onReconcileFailed(
                        ReconcileFailure.InvalidStatus(reasons),
                    )
                },
                onAuthenticationError = { reason ->
                    listener.onReconcileFailed(
                        ReconcileFailure.AuthenticationFailed(
                            reason,
                        ),
                    )
                },
            )
        }
    }
}
