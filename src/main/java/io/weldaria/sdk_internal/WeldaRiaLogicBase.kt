/*
 * Routes SDK operations to a separately installed payment plugin package through
 * ServiceCommunication, first checking the Android version, whether the plugin is installed and
 * whether an update is flagged. Construction works out the plugin package for the environment,
 * loads the stored login session and terminal id from private shared preferences, and pushes the
 * display, network and logging settings into ServiceCommunication. Most operations build fallback
 * lambdas (unsupported version, not authenticated, install required) that run their per-operation
 * handlers on the main thread. The plugin call itself runs on the IO dispatcher, with a callback
 * built from those same lambdas. login and logout rewrite the stored session, and later calls in
 * the same instance pass that value on as loginSession. Subclasses supply install(), which setup
 * awaits before continuing.
 */
package io.weldaria.sdk_internal

import Z4.a_2
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import c1.m_2
import io.weldaria.sdk.utils.SecondDisplayConfiguration
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.DeviceCompatibility
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.enums.SupportSecondDisplay
import io.weldaria.sdk.utils.listeners.CancelListener
import io.weldaria.sdk.utils.listeners.CheckSessionListener
import io.weldaria.sdk.utils.listeners.CompatibilityListener
import io.weldaria.sdk.utils.listeners.DismissListener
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
import io.weldaria.sdk.utils.listeners.SetupListener
import io.weldaria.sdk.utils.listeners.ShareUrlServiceListener
import io.weldaria.sdk_internal.data.DataEnvironments
import io.weldaria.sdk_internal.hiddenApp.ServiceCommunication
import io.weldaria.sdk_internal.utils.shareUrl.startShareUrlService
import io.weldaria.sdk_internal.utils.shareUrl.stopShareUrlService
import java.time.LocalDateTime
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import l1.c_2

/**
 * Only context, authenticationData and locale are kept as properties. dataEnvironment is used once
 * to resolve paymentPlugin. The remaining configuration parameters are used only in init, where
 * they are forwarded to ServiceCommunication.setConfigurationValue. display may be null and is
 * passed through unchanged.
 */
internal abstract class WeldaRiaLogicBase(
    private val context: Context,
    private val authenticationData: AuthenticationData,
    private val locale: Locale,
    dataEnvironment: DataEnvironments,
    uiConfiguration: UIConfiguration,
    display: SupportSecondDisplay?,
    secondDisplayUIConfiguration: SecondDisplayConfiguration,
    enableLogging: Boolean,
    networkConfiguration: NetworkConfiguration,
    devApi: DevApi
) {
    companion object {
        /**
         * Keys in the "weldaria-sdk-shared-preferences" file. updateLoginSession writes both of
         * them together, and init reads both back.
         */
        private const val LOGIN_SESSION_UUID = "login_session_uuid"
        private const val TERMINAL_ID = "terminal_id"
    }


    /**
     * Resolved once, during construction and before the init block runs, because property
     * initializers and init blocks execute in declaration order. For example, a PRODUCTION
     * instance created while the environment's package is missing keeps "io.weldaria.softpos" for
     * its whole lifetime, even if the environment's package is installed later.
     */
    val paymentPlugin: String = getPackageNameBasedOnEnvironment(dataEnvironment)
    /**
     * Has no initializer; init assigns it from preferences, and updateLoginSession assigns it
     * again after login or logout.
     */
    private var termialId: String?
    var isUpdateNeeded: Boolean = false
    var isForceUpdate: Boolean = false
    /**
     * Stays null until a session has been stored. After logout it holds "" rather than null, so
     * ServiceCommunication can receive either value depending on history.
     */
    private var loginSession: String? = null

    init {
        // Fire-and-forget work in a new scope that is not tied to any lifecycle. It runs
        // concurrently with the rest of init, so nothing below can rely on it having finished.
        CoroutineScope(Dispatchers.IO).launch {
            // Failures while scheduling these background tasks are ignored.
            runCatching {
                // Each pair obtains an instance from m_2.I(context) and hands h.o a new object
                // built around that same instance. If the first pair throws, runCatching skips the
                // second.
                val firstInstance = m_2.I(context)
                firstInstance.h.o(c_2(firstInstance))
                val secondInstance = m_2.I(context)
                secondInstance.h.o(a_2(secondInstance))
            }
        }
        // The two reads use different defaults: a missing terminal id becomes "", while a missing
        // session stays null.
        termialId = getSharedPreferences().getString(TERMINAL_ID, "")
        loginSession = getSharedPreferences().getString(LOGIN_SESSION_UUID, null)

        // Passes the same resolved package name that isPackageExist probes, so the existence check
        // and the service calls refer to the same plugin.
        ServiceCommunication.setConfigurationValue(
            paymentPlugin,
            enableLogging,
            display,
            uiConfiguration,
            secondDisplayUIConfiguration,
            networkConfiguration,
            devApi
        )

    }


    /**
     * For PRODUCTION and STAGING, the environment's own package is used only if it is installed;
     * otherwise "io.weldaria.softpos" is targeted. SANDBOX and TESTING never fall back, so a
     * missing plugin there shows up later as isPackageExist() returning false.
     */
    private fun getPackageNameBasedOnEnvironment(environments: DataEnvironments): String {
        // Used as an expression without an else branch, so Kotlin requires every DataEnvironments
        // value to be covered here; adding an enum value will not compile until it is given a
        // branch.
        return when (environments) {
            DataEnvironments.PRODUCTION, DataEnvironments.STAGING -> {
                val backwardCompatibleName = "io.weldaria.softpos"
                try {
                    // Used only as an existence probe: the returned PackageInfo is discarded, and
                    // NameNotFoundException signals that the package is not visible. On Android 11
                    // and later, package visibility rules also decide whether this lookup
                    // succeeds.
                    context.packageManager.getPackageInfo(environments.pluginPackageName, 0)
                    environments.pluginPackageName
                } catch (_: PackageManager.NameNotFoundException) {
                    backwardCompatibleName
                }
            }

            DataEnvironments.SANDBOX, DataEnvironments.TESTING -> {
                environments.pluginPackageName
            }

        }
    }

    /**
     * Forwards the string to ServiceCommunication unchanged; this class applies no validation or
     * persistence.
     */
    fun setProxyMetaData(proxyMetaData: String) {
        ServiceCommunication.setProxyMetaData(proxyMetaData)
    }



    /**
     * Suspends until installation finishes and reports success. setup calls it on the main
     * dispatcher and proceeds only on true.
     */
    abstract suspend fun install(): Boolean
    /**
     * True when the plugin is absent or an update is flagged. For example, an installed plugin
     * with isUpdateNeeded = true still yields true.
     */
    private fun isInstallRequired(): Boolean {
        val exist = isPackageExist()
        return !exist || isUpdateNeeded
    }

    /**
     * Queried fresh on every call rather than cached, so an install or uninstall between calls is
     * reflected immediately. It always uses the package fixed in paymentPlugin.
     */
    fun isPackageExist(): Boolean {
        return try {
            context.packageManager.getPackageInfo(paymentPlugin, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Each key is committed synchronously in its own edit, which is why the ApplySharedPref lint
     * warning is suppressed. The in-memory fields are updated afterwards, so later calls in this
     * instance send the new session. Called with real values after a successful login and with two
     * empty strings after a successful logout.
     */
    @SuppressLint("ApplySharedPref")
    private fun updateLoginSession(loginSession: String, termialId: String) {
        getSharedPreferences().edit().putString(LOGIN_SESSION_UUID, loginSession).commit()
        getSharedPreferences().edit().putString(TERMINAL_ID, termialId).commit()
        this.loginSession = loginSession
        this.termialId = termialId
    }

    /**
     * Opens the same private file by name on every call; the framework caches SharedPreferences
     * instances per name, so repeated calls do not reload the file.
     */
    fun getSharedPreferences(): SharedPreferences {
        return context.getSharedPreferences("weldaria-sdk-shared-preferences", Context.MODE_PRIVATE)
    }

    /**
     * Unlike the other operations, login performs no SDK or plugin check here and calls
     * ServiceCommunication directly. It sends the current loginSession, which may be null,
     * together with authenticationData. finishTimeOut defaults to 30 when the caller omits it.
     */
    internal suspend fun login(
        finishTimeOut: Long = 30L,
        enableUiDismiss: Boolean,
        onSuccess: suspend () -> Unit,
        onInvalidStatus: suspend (String?) -> Unit,
        onError: suspend (String?) -> Unit
    ) {
        // Hands the original timeout, dismiss flag and all three callbacks unchanged to
        // handlePluginUpdateRequired on the main thread.
        val onPluginUpdateRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                handlePluginUpdateRequired(
                    finishTimeOut = finishTimeOut,
                    enableUiDismiss = enableUiDismiss,
                    onSuccess = onSuccess,
                    onInvalidStatus = onInvalidStatus,
                    onError = onError
                )
            }
        }

        // Persists the returned session uuid and terminal id before calling onSuccess, so code run
        // from onSuccess already sees the new session.
        val onSuccessLoginReturnUuid: suspend (String, String) -> Unit = { loginSessionUuid, terminalId ->
            updateLoginSession(
                loginSession = loginSessionUuid,
                termialId = terminalId
            )
                onSuccess()

        }

        // Arguments are positional, so their order (success, invalid status, error, plugin update)
        // must match loginCallback's parameters.
        val loginCallback = loginCallback(
            onSuccessLoginReturnUuid,
            onInvalidStatus,
            onError,
            onPluginUpdateRequired
        )

        // locale is passed positionally between named arguments. Kotlin accepts this only because
        // it sits in the fourth declared position of ServiceCommunication.login.
        ServiceCommunication.login(
            context = context,
            loginSession = loginSession,
            authenticationData = authenticationData,
            locale,
            enableUiDismiss = enableUiDismiss,
            finishTimeOut = finishTimeOut,
            action = loginCallback
        )
    }


    /**
     * Android 8.0 (API 26) is the minimum. Every gated operation except setup checks it first.
     */
    private fun isSupportedSdk() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    private fun isSupportnfc(): Boolean {
        // An exact, case-sensitive match on Build.MODEL; for that reason both "p12" and "P12" are
        // listed. A listed model returns true without the adapter being consulted.
        when (Build.MODEL) {
            "P3", "P5", "P8", "T2", "X800", "UN20", "p12", "P12","S680","N910 Pro","e7","e5", "S30", "F20","rk3399-Android10", "e11","F300", "F600" -> {
                return true
            }
        }
        // getDefaultAdapter returns null when the device has no NFC hardware. A non-null adapter
        // counts as supported even if NFC is currently switched off.
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        return nfcAdapter != null
    }


    /**
     * Collects zero, one or two problems, in a fixed order: SDK first, then NFC. For example, an
     * API 24 device with an NFC adapter yields [UNSUPPORTED_ANDROID_SDK], and a device passing
     * both checks gets an empty list.
     */
    suspend fun deviceCompatibility(listener: CompatibilityListener) {
        val results = mutableListOf<DeviceCompatibility>()
        if (!isSupportedSdk())
            results.add(DeviceCompatibility.UNSUPPORTED_ANDROID_SDK)

        if (!isSupportnfc())
            results.add(DeviceCompatibility.UNSUPPORTED_NFC)

        // Main.immediate runs the callback without re-dispatching when the caller is already on
        // the main thread.
        withContext(Dispatchers.Main.immediate) {
            deviceCompatibilityCallback(results, listener)
        }
    }


    /**
     * Has no not-authenticated branch. On success it overwrites both stored values with "", so
     * later calls pass an empty session rather than null.
     */
    suspend fun logout(
        enableUiDismiss: Boolean,
        listener: LogoutListener
    ) {
        // Calling logoutUnsupportedVersion here only builds the suspend lambda; it runs only in
        // the unsupported-SDK branch.
        val onUnsupportedVersion: suspend () -> Unit = this@WeldaRiaLogicBase.logoutUnsupportedVersion(listener)
        val onSuccess: () -> Unit = {
            updateLoginSession("","")
        }
        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                logoutInstallRequired(
                    enableUiDismiss = enableUiDismiss,
                    listener = listener
                )
            }
        }


        when {
            // The checks run in order and stop at the first match. An old Android version stops
            // here before the package is probed. An installed plugin with no pending update goes
            // to the service on IO. Anything else, meaning a missing plugin or isUpdateNeeded =
            // true, runs the install-required handler on the main thread. The other gated
            // operations follow this same sequence.
            !isSupportedSdk() -> {
                onUnsupportedVersion()
                return
            }

            isPackageExist() && !isUpdateNeeded -> {
                withContext(Dispatchers.IO) {
                    ServiceCommunication.logout(
                        context = context,
                        loginSession = loginSession,
                        enableUiDismiss = enableUiDismiss,
                        action = logoutCallback(
                            onSuccess = onSuccess,
                            listener = listener
                        )
                    )
                }
                return
            }

            else -> onInstallRequired()
        }
    }

    /**
     * Both fallback lambdas capture every argument, so their handlers receive the complete
     * original request. The same lambdas are also passed into purchaseCallback, so a response from
     * the plugin can route to them.
     */
    suspend fun purchase(
        requestId: UUID,
        amount: Long,
        customerReferenceNumber: String,
        enableReceiptUi: Boolean,
        enableReversal: Boolean,
        enableUiDismiss: Boolean,
        finishTimeOut: Long,
        listener: PurchaseListener
    ) {
        val onUnsupportedVersion: suspend () -> Unit = this@WeldaRiaLogicBase.purchaseUnsupportedVersion(listener)

        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                purchaseNotAuthenticated(
                    enableUiDismiss = enableUiDismiss,
                    requestId = requestId,
                    amount = amount,
                    customerReferenceNumber = customerReferenceNumber,
                    enableReceiptUi = enableReceiptUi,
                    enableReversal = enableReversal,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }

        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                purchaseInstallRequired(
                    requestId = requestId,
                    amount = amount,
                    customerReferenceNumber = customerReferenceNumber,
                    enableReceiptUi = enableReceiptUi,
                    enableReversal = enableReversal,
                    enableUiDismiss = enableUiDismiss,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }


        when {
            !isSupportedSdk() -> {
                onUnsupportedVersion()
                return
            }

            isPackageExist() && !isUpdateNeeded -> {
                withContext(Dispatchers.IO) {
                    // Shares the payment entry point with refund. Here the type is "purchase",
                    // there is no original transaction uuid, the editable-refund UI is off and no
                    // admin PIN is sent.
                    ServiceCommunication.payment(
                        context = context,
                        loginSession = loginSession,
                        requestId = requestId,
                        transactionType = "purchase",
                        amount = amount,
                        locale = locale,
                        transactionUuid = null,
                        customerReferenceNumber = customerReferenceNumber,
                        enableReceiptUi = enableReceiptUi,
                        enableReversal = enableReversal,
                        enableEditableRefundAmountUi = false,
                        enableUiDismiss = enableUiDismiss,
                        timeout = finishTimeOut,
                        adminPin = null,
                        action = purchaseCallback(
                            onNotAuthenticated,
                            onInstallRequired,
                            listener
                        )
                    )
                }
                return
            }

            else -> onInstallRequired()
        }
    }

    /**
     * Follows the purchase flow but targets an existing session identified by sessionId.
     */
    suspend fun paymentSession(
        sessionId: String,
        requestId: UUID,
        finishTimeOut: Long,
        enableReceiptUi: Boolean,
        enableReversal: Boolean,
        enableUiDismiss: Boolean,
        listener: SessionListener
    ) {
        val onUnsupportedVersion: suspend () -> Unit = this@WeldaRiaLogicBase.paymentSessionUnsupportedVersion(listener)


        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                paymentSessionNotAuthenticated(
                    enableUiDismiss = enableUiDismiss,
                    sessionId = sessionId,
                    requestId = requestId,
                    finishTimeOut = finishTimeOut,
                    enableReceiptUi = enableReceiptUi,
                    enableReversal = enableReversal,
                    listener = listener
                )
            }
        }

        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                paymentSessionInstallRequired(
                    sessionId = sessionId,
                    requestId = requestId,
                    finishTimeOut = finishTimeOut,
                    enableReceiptUi = enableReceiptUi,
                    enableReversal = enableReversal,
                    enableUiDismiss = enableUiDismiss,
                    listener = listener
                )
            }
        }


        when {
            !isSupportedSdk() -> {
                onUnsupportedVersion()
                return
            }

            isPackageExist() && !isUpdateNeeded -> {
                withContext(Dispatchers.IO) {
                    // uuid is always null from this method; the session is identified only by
                    // sessionId and requestId.
                    ServiceCommunication.session(
                        context = context,
                        loginSession = loginSession,
                        uuid = null,
                        sessionId = sessionId,
                        requestId = requestId,
                        timeout = finishTimeOut,
                        enableReceiptUi = enableReceiptUi,
                        enableUiDismiss = enableUiDismiss,
                        enableReversal = enableReversal,
                        action = paymentSessionCallback(
                            onNotAuthenticated,
                            onInstallRequired,
                            listener
                        )
                    )
                }
                return
            }

            else -> onInstallRequired()
        }
    }

    /**
     * Uses the same ServiceCommunication.payment call as purchase, with type "refund". It forwards
     * the original transactionUuid, the admin PIN and the editable-amount flag, and every handler
     * receives all of these.
     */
    suspend fun refund(
        requestId: UUID,
        amount: Long,
        transactionUuid: String,
        customerReferenceNumber: String,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        enableEditableRefundAmountUi: Boolean,
        enableReversal: Boolean,
        finishTimeOut: Long,
        adminPin: String,
        listener: RefundListener
    ) {
        val onUnsupportedVersion: suspend () -> Unit = this@WeldaRiaLogicBase.refundUnsupportedVersion(listener)

        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                refundNotAuthenticated(
                    enableUiDismiss = enableUiDismiss,
                    requestId = requestId,
                    amount = amount,
                    transactionUuid = transactionUuid,
                    customerReferenceNumber = customerReferenceNumber,
                    enableReceiptUi = enableReceiptUi,
                    enableEditableRefundAmountUi = enableEditableRefundAmountUi,
                    enableReversal = enableReversal,
                    finishTimeOut = finishTimeOut,
                    adminPin = adminPin,
                    listener = listener
                )
            }
        }

        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                refundInstallRequired(
                    requestId = requestId,
                    amount = amount,
                    transactionUuid = transactionUuid,
                    customerReferenceNumber = customerReferenceNumber,
                    enableReceiptUi = enableReceiptUi,
                    enableUiDismiss = enableUiDismiss,
                    enableEditableRefundAmountUi = enableEditableRefundAmountUi,
                    enableReversal = enableReversal,
                    finishTimeOut = finishTimeOut,
                    adminPin = adminPin,
                    listener = listener
                )
            }
        }


        when {
            !isSupportedSdk() -> {
                onUnsupportedVersion()
                return
            }

            isPackageExist() && !isUpdateNeeded -> {
                withContext(Dispatchers.IO) {
                    ServiceCommunication.payment(
                        context = context,
                        loginSession = loginSession,
                        requestId = requestId,
                        transactionType = "refund",
                        amount = amount,
                        locale = locale,
                        transactionUuid = transactionUuid,
                        customerReferenceNumber = customerReferenceNumber,
                        enableReceiptUi = enableReceiptUi,
                        enableReversal = enableReversal,
                        enableEditableRefundAmountUi = enableEditableRefundAmountUi,
                        enableUiDismiss = enableUiDismiss,
                        timeout = finishTimeOut,
                        adminPin = adminPin,
                        action = refundCallback(
                            onNotAuthenticated,
                            onInstallRequired,
                            listener
                        )
                    )
                }
                return
            }

            else -> onInstallRequired()
        }
    }

    /**
     * Reverses the transaction named by transactionUuid. The not-authenticated handler receives
     * the timeout under the name timeout, while the install-required handler receives it as
     * finishTimeOut.
     */
    suspend fun reversal(
        transactionUuid: String,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        finishTimeOut: Long,
        listener: ReversalListener
    ) {
        val onUnsupportedVersion: suspend () -> Unit = this@WeldaRiaLogicBase.reversalUnsupportedVersion(listener)

        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                reversalNotAuthenticated(
                    enableUiDismiss = enableUiDismiss,
                    transactionUuid = transactionUuid,
                    enableReceiptUi = enableReceiptUi,
                    timeout = finishTimeOut,
                    listener = listener
                )
            }
        }

        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                reversalInstallRequired(
                    transactionUuid = transactionUuid,
                    enableReceiptUi = enableReceiptUi,
                    enableUiDismiss = enableUiDismiss,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }


        when {
            !isSupportedSdk() -> {
                onUnsupportedVersion()
                return
            }

            isPackageExist() && !isUpdateNeeded -> {

                withContext(Dispatchers.IO) {
                    ServiceCommunication.reversal(
                        context = context,
                        loginSession = loginSession,
                        transactionUuid = transactionUuid,
                        enableReceiptUi = enableReceiptUi,
                        enableUiDismiss = enableUiDismiss,
                        finishTimeOut = finishTimeOut,
                        locale = locale,
                        action = reversalCallback(
                            onNotAuthenticated,
                            onInstallRequired,
                            listener
                        )
                    )
                }
                return
            }

            else -> onInstallRequired()
        }
    }

    /**
     * Performs no SDK or plugin check and sends no login session. It names the target package
     * explicitly through pluginName and runs on IO.
     */
    suspend fun requestCancel(
        cancelWithReverse: Boolean,
        requestId: String,
        listener: CancelListener
    ) {
        withContext(Dispatchers.IO) {
            ServiceCommunication.requestCancel(
                cancelWithReverse = cancelWithReverse,
                requestId = requestId,
                context = context,
                pluginName = paymentPlugin,
                listener = listener
            )
        }
    }

    /**
     * isReconciled defaults to null and is forwarded as-is. pageSize is sent to the service as
     * limit, and both handlers receive the unchanged filter set.
     */
    suspend fun getTransactionsList(
        page: Int,
        pageSize: Int,
        startDate: LocalDateTime,
        endDate: LocalDateTime,
        customerReferenceNumber: String,
        isReconciled: Boolean? = null,
        listener: GetTransactionPageListener
    ) {
        val onUnsupportedVersion: suspend () -> Unit = this@WeldaRiaLogicBase.getTransactionsListUnsupportedVersion(listener)

        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                getTransactionsListNotAuthenticated(
                    page = page,
                    pageSize = pageSize,
                    startDate = startDate,
                    endDate = endDate,
                    customerReferenceNumber = customerReferenceNumber,
                    isReconciled = isReconciled,
                    listener = listener
                )
            }
        }

        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                getTransactionsListInstallRequired(
                    page = page,
                    pageSize = pageSize,
                    startDate = startDate,
                    endDate = endDate,
                    customerReferenceNumber = customerReferenceNumber,
                    isReconciled = isReconciled,
                    listener = listener
                )
            }
        }

        when {
            !isSupportedSdk() -> {
                onUnsupportedVersion()
                return
            }

            isPackageExist() && !isUpdateNeeded -> {
                withContext(Dispatchers.IO) {
                    ServiceCommunication.getTransactionsList(
                        context = context,
                        loginSession = loginSession,
                        startDate = startDate,
                        endDate = endDate,
                        page = page,
                        limit = pageSize,
                        locale = locale,
                        customerReferenceNumber = customerReferenceNumber,
                        isReconciled = isReconciled,
                        action = getTransactionsListCallback(
                            onNotAuthenticated,
                            onInstallRequired,
                            listener
                        )
                    )
                }
                return
            }

            else -> onInstallRequired()
        }
    }

    /**
     * Looks up one transaction by uuid; both fallbacks keep the receipt flag and the timeout.
     */
    suspend fun getTransactionByUuid(
        transactionUuid: String,
        enableReceiptUi: Boolean,
        finishTimeOut: Long,
        listener: GetTransactionListener
    ) {
        val onUnsupportedVersion: suspend () -> Unit = this@WeldaRiaLogicBase.getTransactionByUuidUnsupportedVersion(listener)

        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                getTransactionByUuidNotAuthenticated(
                    transactionUuid = transactionUuid,
                    enableReceiptUi = enableReceiptUi,
                    timeout = finishTimeOut,
                    listener = listener
                )
            }
        }

        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                getTransactionByUuidInstallRequired(
                    transactionUuid = transactionUuid,
                    enableReceiptUi = enableReceiptUi,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }

        when {
            !isSupportedSdk() -> {
                onUnsupportedVersion()
                return
            }

            isPackageExist() && !isUpdateNeeded -> {
                withContext(Dispatchers.IO) {
                    ServiceCommunication.getTransactionByUuid(
                        context = context,
                        loginSession = loginSession,
                        transactionUuid = transactionUuid,
                        locale = locale,
                        enableReceiptUi = enableReceiptUi,
                        timeout = finishTimeOut,
                        action = getTransactionByUuidCallback(
                            onNotAuthenticated,
                            onInstallRequired,
                            listener
                        )
                    )
                }
                return
            }

            else -> onInstallRequired()
        }
    }

    /**
     * Sends reconcileId, the admin PIN and the receipt and dismiss flags. Both fallback handlers
     * get the same values.
     */
    suspend fun reconcile(
        reconcileId: UUID,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        adminPin: String,
        finishTimeOut: Long,
        listener: ReconcileListener
    ) {
        val onUnsupportedVersion: suspend () -> Unit = this@WeldaRiaLogicBase.reconcileUnsupportedVersion(listener)

        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                reconcileNotAuthenticated(
                    enableUiDismiss = enableUiDismiss,
                    reconcileId = reconcileId,
                    enableReceiptUi = enableReceiptUi,
                    adminPin = adminPin,
                    timeout = finishTimeOut,
                    listener = listener
                )
            }
        }

        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                reconcileInstallRequired(
                    reconcileId = reconcileId,
                    enableReceiptUi = enableReceiptUi,
                    enableUiDismiss = enableUiDismiss,
                    adminPin = adminPin,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }

        when {
            !isSupportedSdk() -> {
                onUnsupportedVersion()
                return
            }

            isPackageExist() && !isUpdateNeeded -> {
                withContext(Dispatchers.IO) {
                    ServiceCommunication.reconcile(
                        context = context,
                        reconcileId = reconcileId,
                        loginSession = loginSession,
                        enableReceiptUi = enableReceiptUi,
                        enableUiDismiss = enableUiDismiss,
                        adminPin = adminPin,
                        timeout = finishTimeOut,
                        locale = locale,
                        action = reconcileCallback(
                            onNotAuthenticated,
                            onInstallRequired,
                            listener
                        )
                    )
                }
                return
            }

            else -> onInstallRequired()
        }
    }

    /**
     * Fetches one reconciliation by uuid through the same three-way check used by the other
     * operations.
     */
    suspend fun getReconciliationByUuid(
        reconciliationUuid: String,
        enableReceiptUi: Boolean,
        finishTimeOut: Long,
        listener: GetReconcileListener
    ) {
        val onUnsupportedVersion: suspend () -> Unit = this@WeldaRiaLogicBase.getReconciliationByUuidUnsupportedVersion(listener)

        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                getReconciliationByUuidNotAuthenticated(
                    reconciliationUuid = reconciliationUuid,
                    enableReceiptUi = enableReceiptUi,
                    timeout = finishTimeOut,
                    listener = listener
                )
            }
        }

        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                getReconciliationByUuidInstallRequired(
                    reconciliationUuid = reconciliationUuid,
                    enableReceiptUi = enableReceiptUi,
                    finishTimeOut = finishTimeOut,
                    listener = listener
                )
            }
        }

        when {
            !isSupportedSdk() -> {
                onUnsupportedVersion()
                return
            }

            isPackageExist() && !isUpdateNeeded -> {
                withContext(Dispatchers.IO) {
                    ServiceCommunication.getReconciliationByUuid(
                        context = context,
                        loginSession = loginSession,
                        reconciliationUuid = reconciliationUuid,
                        locale = locale,
                        enableReceiptUi = enableReceiptUi,
                        timeout = finishTimeOut,
                        action = getReconciliationByUuidCallback(
                            onNotAuthenticated,
                            onInstallRequired,
                            listener
                        )
                    )
                }
                return
            }

            else -> onInstallRequired()
        }
    }

    /**
     * Differs from the other operations: it skips the Android version check and uses
     * isInstallRequired, so a missing plugin or a flagged update triggers install() rather than an
     * install-required handler.
     */
    suspend fun setup(
        enableUiDismiss: Boolean,
        listener: SetupListener
    ){
        /**
         * Used when the user is authenticated.
         * It runs on the main (UI) thread using withContext(Dispatchers.Main).
         */
        val authenticated: suspend ()->Unit = {
            withContext(Dispatchers.Main) {
                // setupAuthenticated receives only the dismiss flag and the listener.
                setupAuthenticated(enableUiDismiss, listener)
            }
        }

        if (isInstallRequired()) {
            // install() and the failure notification both run inside this main-thread context. A
            // false result reports SetupFailure.NotInstalled, and setupAuthenticated is not
            // called.
            withContext(Dispatchers.Main) {
                // Wait for install() to complete and get the result
                val isSuccess = install()

                if (isSuccess) {
                    // If install() succeeds, call authenticated()
                    authenticated()
                } else {
                    // If install() fails, notify the listener
                    listener.onSetupFailed(SetupFailure.NotInstalled)
                }
            }
        } else {
            authenticated()
        }
    }

    /**
     * Sends no login session and builds no not-authenticated handler. Its callback is built from
     * the listener alone.
     */
    suspend fun getUserSession(listener: CheckSessionListener) {
        val onUnsupportedVersion: suspend () -> Unit = this@WeldaRiaLogicBase.getUserSessionUnsupportedVersion(listener)

        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                getUserSessionInstallRequired(listener)
            }
        }

        when {
            !isSupportedSdk() -> {
                onUnsupportedVersion()
                return
            }

            isPackageExist() && !isUpdateNeeded -> {
                withContext(Dispatchers.IO) {
                    ServiceCommunication.getUserSession(
                        context = context,
                        action = getUserSessionCallback(listener)
                    )
                }
                return
            }

            else -> onInstallRequired()
        }
    }

    /**
     * Performs no SDK or plugin check; it asks the resolved plugin package to dismiss its UI, on
     * IO.
     */
    suspend fun dismiss(listener: DismissListener) {
        withContext(Dispatchers.IO) {
            ServiceCommunication.dismiss(context, paymentPlugin,listener)
        }
    }

    /**
     * pageSize is sent as limit. Both fallback handlers receive the original page, size and date
     * range.
     */
    suspend fun getReconciliationListPage(
        page: Int,
        pageSize: Int,
        startDate: LocalDateTime,
        endDate: LocalDateTime,
        listener: GetReconciliationPageListener
    ){
        val onUnsupportedVersion: suspend () -> Unit = this@WeldaRiaLogicBase.getReconciliationListPageUnsupportedVersion(listener)
        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                getReconciliationListPageNotAuthenticated(
                    page = page,
                    pageSize = pageSize,
                    startDate = startDate,
                    endDate = endDate,
                    listener = listener
                )
            }
        }
        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                getReconciliationListPageInstallRequired(
                    page = page,
                    pageSize = pageSize,
                    startDate = startDate,
                    endDate = endDate,
                    listener = listener
                )
            }
        }

        when {
            !isSupportedSdk() -> {
                onUnsupportedVersion()
                return
            }

            isPackageExist() && !isUpdateNeeded -> {
                withContext(Dispatchers.IO) {
                    ServiceCommunication.getReconciliationListPage(
                        context = context,
                        loginSession = loginSession,
                        page = page,
                        startDate = startDate,
                        endDate = endDate,
                        limit = pageSize,
                        locale = locale,
                        action = getReconciliationListPageCallback(
                            onNotAuthenticated,
                            onInstallRequired,
                            listener
                        )
                    )
                }
                return
            }

            else -> onInstallRequired()
        }
    }

    /**
     * Delegates to the Context extension from the shareUrl utilities. A null duration is forwarded
     * as-is.
     */
    fun startShareUrlService(
        url :String,
        duration: Long?,
        listener: ShareUrlServiceListener
    ) {
        context.startShareUrlService(url, duration, listener)
    }

    /**
     * Calls the matching Context extension; it takes no listener and returns nothing.
     */
    fun stopShareUrlService() {
        context.stopShareUrlService()
    }

}
