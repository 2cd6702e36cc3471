/*
 * Turns result Bundles into calls on SDK listener interfaces or on suspend callbacks that the
 * caller supplies. JSON payloads arrive URL-encoded under keys such as "receiptJson" and are
 * decoded with kotlinx.serialization, and any failure becomes null instead of an exception. Every
 * handler switches to Dispatchers.Main and then tests its flags in a fixed priority, so only the
 * first matching branch is reported. In most handlers that priority runs from success, through
 * specific failures and a non-blank server message, to the health-check codes. Health-check codes
 * go through getHealthCheckErrors, and an update-required code is sent to onPluginUpdateRequired
 * ahead of any other status error.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.data.models.ReconciliationList
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.Session
import io.weldaria.sdk.data.models.SessionInfo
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
import io.weldaria.sdk.utils.listeners.CheckSessionListener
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
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Reads the string under key, URL-decodes it as UTF-8 and parses it as JSON into T; the reified T
 * lets the serializer be resolved at the call site. Any exception from reading, decoding or
 * parsing is caught and returned as null, so a caller cannot tell an absent key from a malformed
 * payload. URLDecoder also turns '+' into a space, so the JSON text survives intact only if it was
 * URL-encoded.
 */
inline fun <reified T> getDecodedDataFromBundle(bundle: Bundle, key: String): T? {
    return runCatching {
        val json = bundle.getString(key, "")
        val jsonDecoded = URLDecoder.decode(json, StandardCharsets.UTF_8.name())
        Json.decodeFromString<T>(jsonDecoded)
    }.getOrNull()
}

/**
 * Maps each health-check code to an SDK StatusCheckError, keeping input order and any duplicates,
 * and drops codes that map to None. It returns null instead of an empty list when nothing remains,
 * for example for an empty array or an array holding only None codes, so callers test the result
 * with isNullOrEmpty.
 */
fun IntArray.getHealthCheckErrors(): List<StatusCheckError>? {
    val sdkStatusCheckErrors = mutableListOf<StatusCheckError>()
    this.forEach { code ->
        val error = when (HealthCheckTypes.valueOf(code)) {
            // None means no problem, so it adds no entry.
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
        // Only non-null mappings reach the list.
        error?.run { sdkStatusCheckErrors.add(this) }
    }

    if (sdkStatusCheckErrors.isEmpty())
        return null

    return sdkStatusCheckErrors
}

/**
 * Decodes the same way as getDecodedDataFromBundle, but is fixed to the "receiptJson" key and the
 * Session type. That key also carries receipt lists for other operations, so which reader applies
 * depends on the response being handled.
 */
fun Bundle.getSessionData(): Session? = runCatching {
    val json = getString("receiptJson", "")
    val jsonDecoded = URLDecoder.decode(json, StandardCharsets.UTF_8.name())
    Json.decodeFromString<Session>(jsonDecoded)
}.getOrNull()

/**
 * Reads "receiptJson" as a list of receipts and returns null on any failure; the declined checks
 * downstream treat null the same as an empty list.
 */
fun Bundle.getTransactionReceiptsData(): List<TransactionReceipt>? = runCatching {
    val json = getString("receiptJson", "")
    val jsonDecoded = URLDecoder.decode(json, StandardCharsets.UTF_8.name())
    Json.decodeFromString<List<TransactionReceipt>>(jsonDecoded)
}.getOrNull()

/**
 * A non-empty "tid" wins and yields a SessionInfo built from the plain string extras. Otherwise a
 * non-empty "package" is reported as busy, naming that package in the message. Otherwise the
 * session is reported as free.
 */
suspend fun Bundle.handleCheckSessionResponse(
    listener: CheckSessionListener,
) = withContext(Dispatchers.Main) {
    when {
        // get session info
        !getString("tid").isNullOrEmpty() -> listener.getSessionInfo(
            SessionInfo(
                userName = getString("userName"),
                phone = getString("phone"),
                email = getString("email"),
                tid = getString("tid"),
                merchantEn = getString("merchantEn"),
                merchantAr = getString("merchantAr")
            )
        )
        // already connected to another app
        !getString("package").isNullOrEmpty() -> listener.onSessionBusy(
            "Already connected to ${
                getString("package")
            }"
        )
        // no sessions
        else -> listener.onSessionFree()
    }
}

/**
 * Reports a reconcile result. The flags are tested in a fixed priority, so each Bundle fires
 * exactly one listener callback or one of the two suspend callbacks.
 */
suspend fun Bundle.handleReconcileResponse(
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
    listener: ReconcileListener,
) = withContext(Dispatchers.Main) {
    when {
        getBoolean("isSucceed") -> {
            // Even on success the receipt can be null if "receiptJson" is missing or does not
            // parse; it is passed on unchanged.
            val receipt =
                getDecodedDataFromBundle<ReconciliationReceipt>(bundle = this@handleReconcileResponse, key = "receiptJson")
            listener.onReconcileFinished(receipt)
        }

        // An invalid admin PIN is tested before any server message, so it wins when both are
        // present.
        getBoolean("invalidAdminPin") -> {
            listener.onReconcileFailed(
                ReconcileFailure.InvalidAdminPin
            )
        }

        // The listener is called inside this condition through also, and the branch body is just
        // Unit. Because when tests its conditions in order, this side effect runs only if every
        // earlier branch was false; a blank or absent message falls through.
        getString("serverMessage", null)
            ?.takeIf { it.isNotBlank() }
            ?.also { serverMessage ->
                // return error from server
                listener.onReconcileFailed(ReconcileFailure.FailureMessage(serverMessage))
            } != null -> Unit

        // An absent "notAuth" reads as false, so this health-check branch is the default failure
        // path, and onNotAuthenticated runs only when the flag is explicitly true.
        getBoolean("notAuth").not() -> {
            val checkErrors = getIntArray("healthCheckErrors")?.getHealthCheckErrors()

            when {
                // No usable codes (array absent, empty, or all None) gives a general failure.
                checkErrors.isNullOrEmpty() ->
                    listener.onReconcileFailed(ReconcileFailure.GeneralFailure)

                // Update-required takes precedence over any other codes in the list, and those
                // other codes are then not reported to the listener.
                checkErrors.contains(StatusCheckError.UPDATED_REQUIRED) ->
                    onPluginUpdateRequired() // sdk error status


                else -> listener.onReconcileFailed(ReconcileFailure.InvalidStatus(checkErrors))
            }
        }

        else -> onNotAuthenticated()
    }
}

/**
 * Reports a refund result. Receipts are decoded before branching, so the same TransactionData can
 * be attached to either an approval or a decline.
 */
suspend fun Bundle.handleRefundResponse(
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
    listener: RefundListener,
) = withContext(Dispatchers.Main) {
    // Falls back to the text "null", not to a null reference.
    val networkType = getString("networkType", "null")

    val transactionData =
        TransactionData(receiptsData = getTransactionReceiptsData(), isNewTransaction = null, networkType = networkType)

    when {
        getBoolean("isSucceed") -> listener.onRefundApproved(transactionData)

        // Receipts present without the success flag are reported as a decline. This test comes
        // before the admin-PIN and argument flags, so any decodable receipt list turns the result
        // into a decline.
        !transactionData.receiptsData.isNullOrEmpty() ->
            listener.onRefundFailed(
                RefundFailure.RefundDeclined(transactionData)
            )


        getBoolean("invalidAdminPin") ->
            listener.onRefundFailed(
                RefundFailure.InvalidAdminPin
            )

        // failed: invalid amount
        getBoolean("invalidArgs") ->
            listener.onRefundFailed(
                RefundFailure.GeneralFailure("invalid amount")
            )

        // Uses the same in-condition callback pattern as handleReconcileResponse; the rejection is
        // reported only when all earlier branches were false.
        getString("serverMessage", null)
            ?.takeIf { it.isNotBlank() }
            ?.also { serverMessage ->
                // return error from server
                listener.onRefundFailed(RefundFailure.RefundRejected(serverMessage))
            } != null -> Unit


        // The health-check fallback orders its cases the same way as the other handlers: no codes,
        // then update-required, then other statuses.
        getBoolean("notAuth").not() -> {
            val checkErrors = getIntArray("healthCheckErrors")?.getHealthCheckErrors()

            when {
                checkErrors.isNullOrEmpty() ->
                    listener.onRefundFailed(RefundFailure.GeneralFailure())

                checkErrors.contains(StatusCheckError.UPDATED_REQUIRED) ->
                    onPluginUpdateRequired() // sdk error status


                else -> listener.onRefundFailed(RefundFailure.InvalidStatus(checkErrors))
            }
        }

        else -> onNotAuthenticated()
    }
}

/**
 * Reports a reversal result. There is no admin-PIN or declined-receipt branch, so any result other
 * than success goes straight to the server-message and health-check branches.
 */
suspend fun Bundle.handleReverseResponse(
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
    listener: ReversalListener,
) = withContext(Dispatchers.Main) {
    when {
        getBoolean("isSucceed") -> {
            // A parse failure leaves receiptsData null inside a success report; it does not turn
            // the result into a failure.
            val receiptsData =
                getDecodedDataFromBundle<List<TransactionReceipt>>(bundle = this@handleReverseResponse, key = "receiptJson")
            // networkType is not passed here, so TransactionData uses its constructor default for
            // it.
            val transactionData = TransactionData(receiptsData = receiptsData, isNewTransaction = null)
            listener.onReversalFinished(transactionData = transactionData)
        }

        getString("serverMessage", null)
            ?.takeIf { it.isNotBlank() }
            ?.also { serverMessage ->
                // return error from server
                listener.onReversalFailed(ReversalFailure.FailureMessage(serverMessage))
            } != null -> Unit

        getBoolean("notAuth").not() -> {
            val checkErrors = getIntArray("healthCheckErrors")?.getHealthCheckErrors()

            when {
                checkErrors.isNullOrEmpty() ->
                    listener.onReversalFailed(ReversalFailure.GeneralFailure)

                checkErrors.contains(StatusCheckError.UPDATED_REQUIRED) ->
                    onPluginUpdateRequired() // sdk error status

                else -> listener.onReversalFailed(ReversalFailure.InvalidStatus(checkErrors))
            }
        }

        else -> onNotAuthenticated()
    }
}

/**
 * Delivers one page of transactions decoded from "transactionPageResultJson". It takes the Bundle
 * as a parameter instead of as a receiver, but keeps the same branch priority as the reversal
 * handler.
 */
suspend fun handleTransactionListPageResponse(
    listener: GetTransactionPageListener,
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
) = withContext(Dispatchers.Main) {
    when {
        bundle.getBoolean("isSucceed") -> {
            // A null page from missing or malformed JSON is still delivered through onSuccess.
            listener.onSuccess(
                getDecodedDataFromBundle<TransactionBannerList>(bundle = bundle, key = "transactionPageResultJson")
            )
        }

        bundle.getString("serverMessage", null)
            ?.takeIf { it.isNotBlank() }
            ?.also { serverMessage ->
                // return error from server
                listener.onFailure(GetDataFailure.FailureMessage(serverMessage))
            } != null -> Unit

        bundle.getBoolean("notAuth").not() -> {
            val checkErrors = bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()

            when {
                checkErrors.isNullOrEmpty() ->
                    listener.onFailure(GetDataFailure.GeneralFailure)

                checkErrors.contains(StatusCheckError.UPDATED_REQUIRED) ->
                    onPluginUpdateRequired() // sdk error status


                else -> listener.onFailure(GetDataFailure.InvalidStatus(checkErrors))
            }
        }

        else -> onNotAuthenticated()
    }
}

/**
 * Follows the same flow as handleTransactionListPageResponse, but decodes a ReconciliationList
 * from "reconciliationPageResultJson".
 */
suspend fun handleGetReconciliationListPageResponse(
    listener: GetReconciliationPageListener,
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
) = withContext(Dispatchers.Main) {
    when {
        bundle.getBoolean("isSucceed") -> {
            listener.onSuccess(
                getDecodedDataFromBundle<ReconciliationList>(bundle = bundle, key = "reconciliationPageResultJson")
            )
        }

        bundle.getString("serverMessage", null)
            ?.takeIf { it.isNotBlank() }
            ?.also { serverMessage ->
                // return error from server
                listener.onFailure(GetDataFailure.FailureMessage(serverMessage))
            } != null -> Unit

        bundle.getBoolean("notAuth").not() -> {
            val checkErrors = bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()

            when {
                checkErrors.isNullOrEmpty() ->
                    listener.onFailure(GetDataFailure.GeneralFailure)

                checkErrors.contains(StatusCheckError.UPDATED_REQUIRED) ->
                    onPluginUpdateRequired() // sdk error status


                else -> listener.onFailure(GetDataFailure.InvalidStatus(checkErrors))
            }
        }

        else -> onNotAuthenticated()
    }
}

/**
 * Follows the same flow again; the success payload is a single ReconciliationReceipt read from
 * "receiptJson", and every failure uses the GetDataFailure types.
 */
suspend fun handleGetReconcileResponse(
    listener: GetReconcileListener,
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
) = withContext(Dispatchers.Main) {
    when {
        bundle.getBoolean("isSucceed") -> {
            listener.onSuccess(
                getDecodedDataFromBundle<ReconciliationReceipt>(bundle = bundle, key = "receiptJson")
            )
        }

        bundle.getString("serverMessage", null)
            ?.takeIf { it.isNotBlank() }
            ?.also { serverMessage ->
                // return error from server
                listener.onFailure(GetDataFailure.FailureMessage(serverMessage))
            } != null -> Unit

        bundle.getBoolean("notAuth").not() -> {
            val checkErrors = bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()

            when {
                checkErrors.isNullOrEmpty() ->
                    listener.onFailure(GetDataFailure.GeneralFailure)

                checkErrors.contains(StatusCheckError.UPDATED_REQUIRED) ->
                    onPluginUpdateRequired() // sdk error status


                else -> listener.onFailure(GetDataFailure.InvalidStatus(checkErrors))
            }
        }

        else -> onNotAuthenticated()
    }
}

/**
 * Looks up a single transaction. On success the decoded receipt list, possibly null, is wrapped in
 * TransactionData using positional arguments.
 */
suspend fun handleGetTransactionByUuidResponse(
    listener: GetTransactionListener,
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
) = withContext(Dispatchers.Main) {
    when {
        bundle.getBoolean("isSucceed") -> {
            val data =
                TransactionData(getDecodedDataFromBundle<List<TransactionReceipt>>(bundle = bundle, key = "receiptJson"), null)

            listener.onSuccess(data)
        }

        bundle.getString("serverMessage", null)
            ?.takeIf { it.isNotBlank() }
            ?.also { serverMessage ->
                // return error from server
                listener.onFailure(GetDataFailure.FailureMessage(serverMessage))
            } != null -> Unit


        bundle.getBoolean("notAuth").not() -> {
            val checkErrors = bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()

            when {
                checkErrors.isNullOrEmpty() ->
                    listener.onFailure(GetDataFailure.GeneralFailure)

                checkErrors.contains(StatusCheckError.UPDATED_REQUIRED) ->
                    onPluginUpdateRequired() // sdk error status


                else -> listener.onFailure(GetDataFailure.InvalidStatus(checkErrors))
            }
        }

        else -> onNotAuthenticated()
    }
}

/**
 * Reports a login result only through suspend callbacks. Unlike the other handlers it has no
 * notAuth or server-message branch: every failure goes to the health checks, and when no
 * health-check code applies, the server message goes to onError.
 */
suspend fun Bundle.handleLoginResponse(
    onSuccess: suspend (loginSessionUuid: String, terminalId: String) -> Unit,
    onInvalidStatus: suspend (healthChecks: List<StatusCheckError>) -> Unit,
    onError: suspend (errorMessage: String) -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
) = withContext(Dispatchers.Main) {
    val isLoginSucceed = getBoolean("isLoginSucceed")
    val sessionUuid = getString("loginSessionUuid", null)
    // The terminal id falls back to "" when absent, while the session uuid is passed as read.
    val terminalUuid = getString("terminalId", "")

    when {
        isLoginSucceed -> {
            onSuccess(sessionUuid, terminalUuid)
        }

        else -> {
            val checkErrors = getIntArray("healthCheckErrors")?.getHealthCheckErrors()

            when {
                // The elvis covers the platform-typed result of getString, so onError always
                // receives a non-null String, at worst the fallback text.
                checkErrors.isNullOrEmpty() -> onError(
                    getString("serverMessage", "") ?: ""
                )

                checkErrors.contains(StatusCheckError.UPDATED_REQUIRED) ->
                    onPluginUpdateRequired() // sdk error status

                else -> onInvalidStatus(checkErrors)
            }
        }
    }
}

/**
 * Reports a logout result. It relies on "isLoggedOutSucceed" and "notLoggedIn" and does not read
 * the health-check codes.
 */
suspend fun handleLogoutResponse(
    onSuccess: suspend () -> Unit,
    bundle: Bundle,
    listener: LogoutListener,
) = withContext(Dispatchers.Main) {
    when {
        bundle.getBoolean("isLoggedOutSucceed") -> {
            // onSuccess runs before the listener, so the caller's own logout step completes before
            // the client is told that logout finished.
            onSuccess()
            listener.onLogoutCompleted()
        }

        // A not-logged-in flag becomes AlreadyLoggedOut; every other failure is general.
        bundle.getBoolean("notLoggedIn") ->
            listener.onLogoutFailed(LogoutFailure.AlreadyLoggedOut)

        else -> listener.onLogoutFailed(LogoutFailure.GeneralFailure)
    }
}

/**
 * Reports a purchase result. All extras are read before branching, and the cancel-with-reverse
 * flag overrides every other outcome.
 */
suspend fun Bundle.handlePurchaseResponse(
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
    listener: PurchaseListener,
) = withContext(Dispatchers.Main) {
    val receiptsData = getTransactionReceiptsData()
    // isNewTransaction defaults to true when the extra is absent.
    val isNewTransaction = getBoolean("isNewTransaction", true)
    val networkType = getString("networkType", "null")
    val isCancelledWithReverse = getBoolean("isCancelledWithReverse", false)

    // This test comes before the success flag, so a purchase that was cancelled with a reversal is
    // reported as a user cancellation even if "isSucceed" is also true.
    if (isCancelledWithReverse) {
        listener.onPurchaseFailed(PurchaseFailure.UserCancelled("cancelledWithReverse"))
        // Returns only from the withContext block; no TransactionData is built and no other
        // listener call is made.
        return@withContext
    }

    val transactionData =
        TransactionData(
            receiptsData = receiptsData,
            isNewTransaction = isNewTransaction,
            networkType = networkType
        )

    // Priority is success, then any receipts (decline), then invalid arguments, then a server
    // message, then the health checks, and finally not-authenticated.
    when {
        // check result is success
        getBoolean("isSucceed") -> listener.onPurchaseApproved(transactionData)

        // purchase declined
        receiptsData.isNullOrEmpty()
            .not() -> listener.onPurchaseFailed(PurchaseFailure.PurchaseDeclined(transactionData))

        // failed: invalid amount
        getBoolean("invalidArgs") ->
            listener.onPurchaseFailed(PurchaseFailure.GeneralFailure(errorMessage = "invalid amount"))

        getString("serverMessage", null)
            ?.takeIf { it.isNotBlank() }
            ?.also { serverMessage ->
                // return error from server
                listener.onPurchaseFailed(PurchaseFailure.PurchaseRejected(serverMessage))
            } != null -> Unit

        // failed: reported issue
        getBoolean("notAuth").not() -> {
            val checkErrors = getIntArray("healthCheckErrors")?.getHealthCheckErrors()

            when {
                // The !! cannot fail because the left side has already shown the list is non-null.
                // The outcome order (update-required, other statuses, general) matches the other
                // handlers; it is only written in a different order.
                checkErrors.isNullOrEmpty().not() && checkErrors!!.contains(
                    StatusCheckError.UPDATED_REQUIRED
                ) ->
                    onPluginUpdateRequired() // sdk error status

                !checkErrors.isNullOrEmpty() ->
                    listener.onPurchaseFailed(PurchaseFailure.InvalidStatus(checkErrors))

                else -> listener.onPurchaseFailed(PurchaseFailure.GeneralFailure())
            }
        }


        // failed: not login
        else -> onNotAuthenticated()
    }
}

/**
 * Reports either a transaction made during an open session or how the session ended.
 */
suspend fun Bundle.handleSessionResponse(
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit,
    listener: SessionListener,
) = withContext(Dispatchers.Main) {
    when {
        // This flag means the Bundle carries receipts instead of a session status, so the status
        // branches are skipped.
        getBoolean("isTransactionObject") -> {
            val transactionData =
                TransactionData(receiptsData = getTransactionReceiptsData(), isNewTransaction = null)
            listener.onSessionOpen(transactionData = transactionData)
        }

        else -> {
            val status = getString("status", null)
            // Decoded before the status is checked, so the session is parsed even when it will not
            // be used. A parse failure gives null, and onSessionClosed receives that null
            // unchanged.
            val sessionData = getSessionData()

            // "dismiss" and "closed" are matched exactly; any other status, or an absent one,
            // falls through to the health-check and notAuth branches.
            when {
                // dismissed by the user
                status == "dismiss" -> listener.onSessionFailed(SessionFailure.FailureMessage("User Dismiss"))
                // success
                status == "closed" -> listener.onSessionClosed(sessionData)

                // failed: reported issue
                getBoolean("notAuth").not() -> {
                    val checkErrors = getIntArray("healthCheckErrors")?.getHealthCheckErrors()

                    when {
                        checkErrors.isNullOrEmpty() ->
                            listener.onSessionFailed(SessionFailure.GeneralFailure)

                        checkErrors.contains(StatusCheckError.UPDATED_REQUIRED) ->
                            onPluginUpdateRequired() // sdk error status

                        else -> listener.onSessionFailed(SessionFailure.InvalidStatus(checkErrors))
                    }
                }

                // failed: not login
                else -> onNotAuthenticated()
            }
        }
    }
}
