/*
 * Turns result Bundles returned by a separate process into callbacks on SDK listeners and
 * caller-supplied lambdas. Each handler switches to the main dispatcher, reads boolean flags and
 * URL-encoded JSON strings from the Bundle, and tests them in a fixed priority order, returning
 * after the first match so a Bundle produces one outcome. Most handlers test, in order, the
 * success flag, then operation-specific errors such as declined receipts, a bad PIN or bad
 * arguments, then a non-blank server message, then the not-authenticated flag, and finally the
 * health-check codes. Those codes are converted by toStatusCheckErrors and either trigger the
 * update-required lambda or become an InvalidStatus failure. Not-authenticated and update-required
 * outcomes never reach the listener; the caller's lambdas handle them.
 */
package app.weldaria.logic

import android.os.Bundle
import io.weldaria.sdk.data.models.ReconciliationList
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.Session
import io.weldaria.sdk.data.models.TransactionBannerList
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.LogoutFailure
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.GetReconcileListener
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import io.weldaria.sdk.utils.listeners.GetTransactionListener
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import io.weldaria.sdk.utils.listeners.LogoutListener
import io.weldaria.sdk.utils.listeners.PurchaseListener
import io.weldaria.sdk.utils.listeners.ReconcileListener
import io.weldaria.sdk.utils.listeners.RefundListener
import io.weldaria.sdk.utils.listeners.ReversalListener
import io.weldaria.sdk.utils.listeners.SessionListener
import io.weldaria.sdk_internal.hiddenApp.HealthCheckTypes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Maps each raw code through HealthCheckTypes and drops codes that map to None. The result is null,
 * never an empty list, when nothing is left. An empty array, or one holding only None codes, gives
 * null, so callers can treat a non-null result as "at least one error". The `when` is exhaustive,
 * so a new HealthCheckTypes value will not compile until it is mapped here.
 */
fun IntArray.toStatusCheckErrors(): List<StatusCheckError>? =
    asList().mapNotNull { code ->
        when (HealthCheckTypes.valueOf(code)) {
            HealthCheckTypes.None -> null
            HealthCheckTypes.BaseLineFailed -> StatusCheckError.UNSUPPORTED_DEVICE
            HealthCheckTypes.AppUpdateRequired -> StatusCheckError.UPDATED_REQUIRED
            HealthCheckTypes.TerminalUpdating -> StatusCheckError.TERMINAL_UPDATING
            HealthCheckTypes.TerminalReconciling -> StatusCheckError.TERMINAL_RECONCILING
            HealthCheckTypes.NfcDisable -> StatusCheckError.NFC_DISABLED
            HealthCheckTypes.NfcNotFound -> StatusCheckError.NFC_NOT_FOUND
            HealthCheckTypes.LocationMissing -> StatusCheckError.LOCATION_MISSING
            HealthCheckTypes.NoConnectivity -> StatusCheckError.CONNECTIVITY_UNAVAILABLE
            HealthCheckTypes.NotSecure -> StatusCheckError.NOT_SECURE
            HealthCheckTypes.DeveloperModeOn -> StatusCheckError.DEV_MODE_ON
            HealthCheckTypes.LocationPermissionMissing -> StatusCheckError.LOCATION_PERMISSION_MISSING
            HealthCheckTypes.VpnDetected -> StatusCheckError.VPN_DETECTED
            HealthCheckTypes.OperationNotSupported -> StatusCheckError.OPERATION_NOT_SUPPORTED
            HealthCheckTypes.PhoneStateDisabled -> StatusCheckError.PHONE_STATE_DISABLED
        }
    }.takeIf { it.isNotEmpty() }

/**
 * Reads "receiptJson", URL-decodes it as UTF-8 and parses it as a receipt list. A missing key
 * becomes an empty string, which does not parse as JSON. Malformed percent-escapes and JSON that
 * does not match TransactionReceipt also throw. Every Throwable is caught, so all of these cases
 * return null instead of propagating.
 */
fun Bundle.parseTransactionReceipts(): List<TransactionReceipt>? {
    return try {
        val json = getString("receiptJson", "")
        val decoded = URLDecoder.decode(json ?: "", StandardCharsets.UTF_8.name())
        Json.decodeFromString<List<TransactionReceipt>>(decoded)
    } catch (_: Throwable) {
        null
    }
}

/**
 * Uses the same "receiptJson" key as parseTransactionReceipts but decodes it as a single Session.
 * Which shape the key holds depends on the kind of response. Any decoding failure returns null.
 */
fun Bundle.parseSession(): Session? {
    return try {
        val json = getString("receiptJson", "")
        val decoded = URLDecoder.decode(json ?: "", StandardCharsets.UTF_8.name())
        Json.decodeFromString<Session>(decoded)
    } catch (_: Throwable) {
        null
    }
}

/**
 * Both receipts and transactionData are built before any check, so the approved and declined paths
 * carry the same data. isNewTransaction defaults to true when the key is absent.
 */
internal suspend fun handlePurchaseResponse(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onUpdateRequired: suspend () -> Unit,
    listener: PurchaseListener
) {
    withContext(Dispatchers.Main) {
        val isSucceed = bundle.getBoolean("isSucceed", false)
        val receipts = bundle.parseTransactionReceipts()
        val isNewTransaction = bundle.getBoolean("isNewTransaction", true)
        val transactionData = TransactionData(receipts, isNewTransaction)

        val isCancelledWithReverse = bundle.getBoolean("isCancelledWithReverse", false)
        // This check runs before isSucceed, so it wins over success. For example, a Bundle with
        // isSucceed=true and isCancelledWithReverse=true reports GeneralFailure, not approval.
        if (isCancelledWithReverse) {
            listener.onPurchaseFailed(PurchaseFailure.GeneralFailure)
            return@withContext
        }

        if (isSucceed) {
            listener.onPurchaseApproved(transactionData)
            return@withContext
        }

        // Receipts without the success flag mean the transaction reached a decision and was
        // declined. This check runs before invalidArgs and the server message, so a declined
        // result is never reported as a rejection.
        if (!receipts.isNullOrEmpty()) {
            listener.onPurchaseFailed(PurchaseFailure.PurchaseDeclined(transactionData))
            return@withContext
        }
        if (bundle.getBoolean("invalidArgs", false)) {
            listener.onPurchaseFailed(PurchaseFailure.GeneralFailure)
            return@withContext
        }

        // A missing, empty or whitespace-only message is skipped. The return@withContext inside
        // let leaves the whole handler, not just the lambda.
        bundle.getString("serverMessage", null)?.takeIf { it.isNotBlank() }?.let {
            listener.onPurchaseFailed(PurchaseFailure.PurchaseRejected(it))
            return@withContext
        }

        if (bundle.getBoolean("notAuth", false)) {
            onNotAuthenticated()
            return@withContext
        }

        // toStatusCheckErrors returns null rather than an empty list, so `== true` treats both an
        // absent array and an array of only None codes as "no update required".
        val statusCheckErrors = bundle.getIntArray("healthCheckErrors")?.toStatusCheckErrors()
        if (statusCheckErrors?.contains(StatusCheckError.UPDATED_REQUIRED) == true) {
            onUpdateRequired()
            return@withContext
        }

        // A worked example: codes for NfcDisable and VpnDetected give InvalidStatus([NFC_DISABLED,
        // VPN_DETECTED]). Codes that are all None give null, which falls through to
        // GeneralFailure.
        val failure = when {
            !statusCheckErrors.isNullOrEmpty() -> PurchaseFailure.InvalidStatus(statusCheckErrors)
            else -> PurchaseFailure.GeneralFailure
        }
        listener.onPurchaseFailed(failure)
    }
}

/**
 * Follows the purchase flow with three differences: there is no cancelled-with-reverse check,
 * TransactionData gets null for the new-transaction flag, and a bad admin PIN is tested before bad
 * arguments.
 */
internal suspend fun handleRefundResponse(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onUpdateRequired: suspend () -> Unit,
    listener: RefundListener
) {
    withContext(Dispatchers.Main) {
        val isSucceed = bundle.getBoolean("isSucceed", false)
        val receipts = bundle.parseTransactionReceipts()
        val transactionData = TransactionData(receipts, null)

        if (isSucceed) {
            listener.onRefundApproved(transactionData)
            return@withContext
        }

        // Receipts present without success are reported as a decline, carrying the same
        // TransactionData the approved path would have used.
        if (!receipts.isNullOrEmpty()) {
            listener.onRefundFailed(RefundFailure.RefundDeclined(transactionData))
            return@withContext
        }
        if (bundle.getBoolean("invalidAdminPin", false)) {
            listener.onRefundFailed(RefundFailure.InvalidAdminPin)
            return@withContext
        }
        if (bundle.getBoolean("invalidArgs", false)) {
            listener.onRefundFailed(RefundFailure.GeneralFailure)
            return@withContext
        }

        bundle.getString("serverMessage", null)?.takeIf { it.isNotBlank() }?.let {
            listener.onRefundFailed(RefundFailure.RefundRejected(it))
            return@withContext
        }

        if (bundle.getBoolean("notAuth", false)) {
            onNotAuthenticated()
            return@withContext
        }

        val statusCheckErrors = bundle.getIntArray("healthCheckErrors")?.toStatusCheckErrors()
        // Branch order matters here. The first branch catches an absent array or an array of only
        // None codes, and smart-casts statusCheckErrors to non-null for the next branch. If
        // UPDATED_REQUIRED is present, the other errors are dropped. For example, codes for
        // AppUpdateRequired and NfcDisable call onUpdateRequired only.
        when {
            statusCheckErrors.isNullOrEmpty() -> listener.onRefundFailed(RefundFailure.GeneralFailure)
            statusCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED) -> onUpdateRequired()
            else -> listener.onRefundFailed(RefundFailure.InvalidStatus(statusCheckErrors))
        }
    }
}

/**
 * Receipts are parsed only on success, and a parse failure still reports onReversalFinished, with
 * null receipts. There is no receipt-based decline step, so an unsuccessful Bundle goes straight
 * to the argument, message, auth and health checks.
 */
internal suspend fun handleReverseResponse(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onUpdateRequired: suspend () -> Unit,
    listener: ReversalListener
) {
    withContext(Dispatchers.Main) {
        val isSucceed = bundle.getBoolean("isSucceed", false)
        if (isSucceed) {
            val receipts = try {
                // getString without a default can return null; the elvis operator turns that into
                // an empty string, whose decode throws and yields null receipts.
                val json = bundle.getString("receiptJson")
                val decoded = URLDecoder.decode(json ?: "", StandardCharsets.UTF_8.name())
                Json.decodeFromString<List<TransactionReceipt>>(decoded)
            } catch (_: Throwable) {
                null
            }
            listener.onReversalFinished(TransactionData(receipts, null))
            return@withContext
        }
        if (bundle.getBoolean("invalidArgs", false)) {
            listener.onReversalFailed(ReversalFailure.GeneralFailure)
            return@withContext
        }

        bundle.getString("serverMessage", null)?.takeIf { it.isNotBlank() }?.let {
            listener.onReversalFailed(ReversalFailure.FailureMessage(it))
            return@withContext
        }

        if (bundle.getBoolean("notAuth", false)) {
            onNotAuthenticated()
            return@withContext
        }

        val statusCheckErrors = bundle.getIntArray("healthCheckErrors")?.toStatusCheckErrors()
        // An absent array, or one whose codes all map to None, gives GeneralFailure. An
        // update-required code hides any other status errors.
        when {
            statusCheckErrors.isNullOrEmpty() -> listener.onReversalFailed(ReversalFailure.GeneralFailure)
            statusCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED) -> onUpdateRequired()
            else -> listener.onReversalFailed(ReversalFailure.InvalidStatus(statusCheckErrors))
        }
    }
}

/**
 * notLoggedIn only matters when logout failed: it chooses between AlreadyLoggedOut and
 * GeneralFailure. Neither health-check codes nor a server message are read.
 */
internal suspend fun handleLogoutResponse(
    clearSession: suspend () -> Unit,
    bundle: Bundle,
    listener: LogoutListener
) {
    withContext(Dispatchers.Main) {
        val isLogoutSucceed = bundle.getBoolean("isLoggedOutSucceed", false)
        val notLoggedIn = bundle.getBoolean("notLoggedIn", false)

        if (!isLogoutSucceed) {
            val failure =
                if (notLoggedIn) LogoutFailure.AlreadyLoggedOut.INSTANCE else LogoutFailure.GeneralFailure.INSTANCE
            listener.onLogoutFailed(failure)
        } else {
            // clearSession is awaited before the listener is told, so code reacting to
            // onLogoutCompleted already sees the cleared session.
            clearSession()
            listener.onLogoutCompleted()
        }
    }
}

/**
 * Reports only through lambdas, not a listener, and has no not-authenticated step. After a failed
 * login, health-check errors take priority over the server message.
 */
internal suspend fun handleLoginResponse(
    bundle: Bundle,
    onLoginSucceeded: suspend (String) -> Unit,
    onHealthCheckFailed: suspend (List<StatusCheckError>) -> Unit,
    onLoginFailed: suspend (String) -> Unit,
    onUpdateRequired: suspend () -> Unit
) {
    withContext(Dispatchers.Main) {
        val isLoginSucceed = bundle.getBoolean("isLoginSucceed", false)
        // The session uuid is read before checking success and is passed unchanged on the success
        // path.
        val sessionUuid = bundle.getString("loginSessionUuid", null)
        if (isLoginSucceed) {
            onLoginSucceeded(sessionUuid)
            return@withContext
        }

        val reasons = bundle.getIntArray("healthCheckErrors")
        val errors = reasons?.toStatusCheckErrors()
        // A null check is enough here because toStatusCheckErrors never returns an empty list. A
        // non-null value always holds at least one error.
        if (errors != null) {
            if (errors.contains(StatusCheckError.UPDATED_REQUIRED)) {
                onUpdateRequired()
            } else {
                onHealthCheckFailed(errors)
            }
            return@withContext
        }

        // When the server message is missing, onLoginFailed still runs, with an empty string as
        // the reason.
        val reason = bundle.getString("serverMessage", "") ?: ""
        onLoginFailed(reason)
    }
}

/**
 * Checks a bad admin PIN before the server message and, unlike purchase, refund and reversal, has
 * no invalidArgs step. On success the single ReconciliationReceipt is passed on even when it is
 * null because "receiptJson" was missing or failed to parse.
 */
internal suspend fun handleReconcileResponse(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onUpdateRequired: suspend () -> Unit,
    listener: ReconcileListener
) {
    withContext(Dispatchers.Main) {
        val isSucceed = bundle.getBoolean("isSucceed", false)
        if (isSucceed) {
            val receipt = try {
                val json = bundle.getString("receiptJson")
                val decoded = URLDecoder.decode(json ?: "", StandardCharsets.UTF_8.name())
                Json.decodeFromString<ReconciliationReceipt>(decoded)
            } catch (_: Throwable) {
                null
            }
            listener.onReconcileFinished(receipt)
            return@withContext
        }

        if (bundle.getBoolean("invalidAdminPin", false)) {
            listener.onReconcileFailed(ReconcileFailure.InvalidAdminPin)
            return@withContext
        }

        bundle.getString("serverMessage", null)?.takeIf { it.isNotBlank() }?.let {
            listener.onReconcileFailed(ReconcileFailure.FailureMessage(it))
            return@withContext
        }

        if (bundle.getBoolean("notAuth", false)){
            onNotAuthenticated()
            return@withContext
        }

        // Same resolution as the other handlers: no real codes gives GeneralFailure, an
        // update-required code triggers the lambda, and anything else gives InvalidStatus.
        val statusCheckErrors = bundle.getIntArray("healthCheckErrors")?.toStatusCheckErrors()
        when {
            statusCheckErrors.isNullOrEmpty() -> listener.onReconcileFailed(ReconcileFailure.GeneralFailure)
            statusCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED) -> onUpdateRequired()
            else -> listener.onReconcileFailed(ReconcileFailure.InvalidStatus(statusCheckErrors))
        }
    }
}

/**
 * The page arrives under "transactionPageResultJson" rather than "receiptJson". A parse failure
 * still calls onSuccess, with null, so listeners must handle a null page.
 */
internal suspend fun handleTransactionListPageResponse(
    listener: GetTransactionPageListener,
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onUpdateRequired: suspend () -> Unit
) {
    withContext(Dispatchers.Main) {
        if (bundle.getBoolean("isSucceed", false)) {
            val trxBannerPage = try {
                val json = bundle.getString("transactionPageResultJson")
                val decoded = URLDecoder.decode(json ?: "", StandardCharsets.UTF_8.name())
                Json.decodeFromString<TransactionBannerList>(decoded)
            } catch (_: Throwable) {
                null
            }
            print("got from PP : $trxBannerPage")
            listener.onSuccess(trxBannerPage)
            return@withContext
        }

        // Data-fetch handlers share GetDataFailure, so a non-blank server message becomes
        // FailureMessage whichever kind of data was requested.
        bundle.getString("serverMessage", null)?.takeIf { it.isNotBlank() }?.let {
            listener.onFailure(GetDataFailure.FailureMessage(it))
            return@withContext
        }

        if (bundle.getBoolean("notAuth", false)){
            onNotAuthenticated()
            return@withContext
        }

        val statusCheckErrors = bundle.getIntArray("healthCheckErrors")?.toStatusCheckErrors()
        when {
            statusCheckErrors.isNullOrEmpty() -> listener.onFailure(GetDataFailure.GeneralFailure)
            statusCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED) -> onUpdateRequired()
            else -> listener.onFailure(GetDataFailure.InvalidStatus(statusCheckErrors))
        }
    }
}

/**
 * Same flow as the transaction page handler, but the payload key is "reconciliationPageResultJson"
 * and it decodes to a ReconciliationList. onSuccess may also receive null here.
 */
internal suspend fun handleGetReconciliationListPageResponse(
    listener: GetReconciliationPageListener,
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onUpdateRequired: suspend () -> Unit
) {
    withContext(Dispatchers.Main) {
        if (bundle.getBoolean("isSucceed", false)) {
            val reconciliationList = try {
                val json = bundle.getString("reconciliationPageResultJson")
                val decoded = URLDecoder.decode(json ?: "", StandardCharsets.UTF_8.name())
                Json.decodeFromString<ReconciliationList>(decoded)
            } catch (_: Throwable) {
                null
            }
            print("got from PP : $reconciliationList")
            listener.onSuccess(reconciliationList)
            return@withContext
        }

        bundle.getString("serverMessage", null)?.takeIf { it.isNotBlank() }?.let {
            listener.onFailure(GetDataFailure.FailureMessage(it))
            return@withContext
        }

        if (bundle.getBoolean("notAuth", false)){
            onNotAuthenticated()
            return@withContext
        }

        val statusCheckErrors = bundle.getIntArray("healthCheckErrors")?.toStatusCheckErrors()
        when {
            statusCheckErrors.isNullOrEmpty() -> listener.onFailure(GetDataFailure.GeneralFailure)
            statusCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED) -> onUpdateRequired()
            else -> listener.onFailure(GetDataFailure.InvalidStatus(statusCheckErrors))
        }
    }
}

/**
 * Fetches one reconciliation result through "receiptJson", decoded as a ReconciliationReceipt.
 * Failure handling matches the page handlers.
 */
internal suspend fun handleGetReconcileResponse(
    listener: GetReconcileListener,
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onUpdateRequired: suspend () -> Unit
) {
    withContext(Dispatchers.Main) {
        if (bundle.getBoolean("isSucceed", false)) {
            val reconciliationReceipt = try {
                val json = bundle.getString("receiptJson")
                val decoded = URLDecoder.decode(json ?: "", StandardCharsets.UTF_8.name())
                Json.decodeFromString<ReconciliationReceipt>(decoded)
            } catch (_: Throwable) {
                null
            }
            listener.onSuccess(reconciliationReceipt)
            return@withContext
        }

        bundle.getString("serverMessage", null)?.takeIf { it.isNotBlank() }?.let {
            listener.onFailure(GetDataFailure.FailureMessage(it))
            return@withContext
        }

        if (bundle.getBoolean("notAuth", false)){
            onNotAuthenticated()
            return@withContext
        }

        val statusCheckErrors = bundle.getIntArray("healthCheckErrors")?.toStatusCheckErrors()
        when {
            statusCheckErrors.isNullOrEmpty() -> listener.onFailure(GetDataFailure.GeneralFailure)
            statusCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED) -> onUpdateRequired()
            else -> listener.onFailure(GetDataFailure.InvalidStatus(statusCheckErrors))
        }
    }
}

/**
 * Unlike the other handlers, this one does not branch on isSucceed. It branches on
 * isTransactionObject, which defaults to false when absent.
 */
internal suspend fun handleSessionResponse(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onUpdateRequired: suspend () -> Unit,
    listener: SessionListener
) {
    withContext(Dispatchers.Main) {
        val isTransactionObject = bundle.getBoolean("isTransactionObject")

        // When the flag is set, "receiptJson" holds transaction receipts and is reported as an
        // open session. Otherwise the same key is read as a Session.
        if (isTransactionObject) {
            val receipts = bundle.parseTransactionReceipts()
            listener.onSessionOpen(TransactionData(receipts, null))
            return@withContext
        }

        val status = bundle.getString("status", null)
        val session = bundle.parseSession()

        // The comparison is exact and case-sensitive. Any other status, including a missing one,
        // falls through to the auth and health checks, and there is no server-message step. The
        // session passed on may be null if parsing failed.
        if (status == "closed") {
            listener.onSessionClosed(session)
            return@withContext
        }

        if (bundle.getBoolean("notAuth", false)) {
            onNotAuthenticated()
            return@withContext
        }

        // The health-check codes resolve to a GeneralFailure, the update-required lambda, or
        // InvalidStatus, with the same branch order as the other handlers.
        val statusCheckErrors = bundle.getIntArray("healthCheckErrors")?.toStatusCheckErrors()
        when {
            statusCheckErrors.isNullOrEmpty() -> listener.onSessionFailed(SessionFailure.GeneralFailure)
            statusCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED) -> onUpdateRequired()
            else -> listener.onSessionFailed(SessionFailure.InvalidStatus(statusCheckErrors))
        }
    }
}

/**
 * On success, "receiptJson" is decoded as a receipt list and wrapped with a null new-transaction
 * flag. Parse failures reach onSuccess as TransactionData with null receipts, not as a failure.
 */
internal suspend fun handleGetTransactionByUuidResponse(
    listener: GetTransactionListener,
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onUpdateRequired: suspend () -> Unit
) {
    withContext(Dispatchers.Main) {
        if (bundle.getBoolean("isSucceed", false)) {
            val receipts = try {
                val json = bundle.getString("receiptJson")
                val decoded = URLDecoder.decode(json ?: "", StandardCharsets.UTF_8.name())
                Json.decodeFromString<List<TransactionReceipt>>(decoded)
            } catch (_: Throwable) {
                null
            }
            listener.onSuccess(TransactionData(receipts, null))
            return@withContext
        }

        bundle.getString("serverMessage", null)?.takeIf { it.isNotBlank() }?.let {
            listener.onFailure(GetDataFailure.FailureMessage(it))
            return@withContext
        }

        if (bundle.getBoolean("notAuth", false)){
            onNotAuthenticated()
            return@withContext
        }

        // An update-required code hides any other status errors. For example, codes for
        // AppUpdateRequired and LocationMissing call onUpdateRequired, and the listener is not
        // called.
        val statusCheckErrors = bundle.getIntArray("healthCheckErrors")?.toStatusCheckErrors()
        when {
            statusCheckErrors.isNullOrEmpty() -> listener.onFailure(GetDataFailure.GeneralFailure)
            statusCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED) -> onUpdateRequired()
            else -> listener.onFailure(GetDataFailure.InvalidStatus(statusCheckErrors))
        }
    }
}
