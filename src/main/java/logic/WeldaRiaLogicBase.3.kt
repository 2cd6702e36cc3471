package logic

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.DeviceCompatibility
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.CancelListener
import io.weldaria.sdk.utils.listeners.CompatibilityListener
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
import app.communication.ServiceCommunication
import ui.UiConfiguration
import share.ShareUrlService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDateTime
import java.util.Locale
import java.util.UUID

internal abstract class WeldaRiaLogicBase(
    private val context: Context,
    private val authenticationData: AuthenticationData,
    private val locale: Locale,
    environment: DataEnvironments,
    uiConfiguration: UiConfiguration,
    isDebugOn: Boolean,
    private val networkConfiguration: NetworkConfiguration,
    private val devApi: DevApi
) {

    /**
     * Resolved once at construction, so installing or removing a plugin later never changes which
     * package this instance talks to. For production and staging, the environment's package is
     * used only if it is installed; otherwise the fixed fallback name is used.
     */
    private val pluginPkg: String = when (environment) {
        DataEnvironments.PRODUCTION, DataEnvironments.STAGING -> {
            try {
                context.packageManager.getPackageInfo(
                    environment.pluginPackageName,
                    0
                )
                environment.pluginPackageName
            } catch (e: PackageManager.NameNotFoundException) {
                "io.weldaria.softpos"
            }
        }

        // Sandbox and testing take the environment's package as-is, without checking that it is
        // installed.
        DataEnvironments.SANDBOX, DataEnvironments.TESTING -> {
            environment.pluginPackageName
        }
    }

    private var setupDone: Boolean = false
    /**
     * Read once at construction and null until a login has ever been saved. saveSessionUuid keeps
     * this field and the stored value in step.
     */
    private var sessionUuid =
        sharedPreferences().getString("login_session_uuid", null)

    /**
     * Must stay below the pluginPkg declaration, because Kotlin runs property initializers and
     * init blocks in source order and configure needs the resolved package.
     */
    init {
        ServiceCommunication.configure(pluginPkg, isDebugOn, uiConfiguration, networkConfiguration, devApi)
    }

    companion object{}

    protected abstract suspend fun checkPluginInstalled(): Boolean

    /**
     * The file name and key here must match the ones saveSessionUuid writes, or the session uuid
     * will not survive a restart.
     */
    private fun sharedPreferences(): SharedPreferences {
        return context.getSharedPreferences("weldaria-sdk-shared-preferences", Context.MODE_PRIVATE)
    }

    suspend fun login(
        timeout: Long = 30,
        showLoader: Boolean,
        onSuccess: suspend () -> Unit,
        onStatusCheckFailed: suspend (List<StatusCheckError>) -> Unit,
        onFailure: suspend (String) -> Unit
    ) {
        // The continuation is created on the main thread so it can interact with the caller's UI.
        val onPluginUpdateRequired: suspend () -> Unit =
            { withContext(Dispatchers.Main) { LoginPluginUpdateContinuation(this@WeldaRiaLogicBase, timeout, showLoader, onSuccess, onStatusCheckFailed, onFailure) } }
        // The uuid is persisted before onSuccess runs, so any call made from inside onSuccess
        // already sends the new session.
        val onSuccessLoginReturnUuid: suspend (String) -> Unit = { uuid ->
            saveSessionUuid(uuid)
            onSuccess()
        }

        ServiceCommunication.login(
            context,
            sessionUuid,
            authenticationData,
            locale,
            timeout,
            showLoader,
            LoginContinuation(onSuccessLoginReturnUuid, onStatusCheckFailed, onFailure, onPluginUpdateRequired)
        )
    }

    /**
     * commit() is used instead of apply() so the write is finished on disk before the in-memory
     * field changes and before callers continue.
     */
    @SuppressLint("ApplySharedPref")
    private fun saveSessionUuid(uuid: String) {
        sharedPreferences()
            .edit()
            .putString("login_session_uuid", uuid)
            .commit()
        sessionUuid = uuid
    }

    protected fun getPluginPackage(): String {
        return pluginPkg
    }

    // Setup is needed when the plugin app is missing or setup has already run.
    private fun needsSetup(): Boolean {
        // The package manager is queried on every call, so the answer reflects the current install
        // state.
        val pluginInstalled = isPluginInstalled()
        return !pluginInstalled || setupDone
    }

    /**
     * Android 8.0 (API 26) or newer. Every operation except requestCancel, setup and the share
     * service returns early through its unsupported handler below this level.
     */
    private fun isSdkSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    // These terminal models count as NFC-capable even without a default NFC adapter.
    private fun isNfcCapable(): Boolean{
        // Build.MODEL is matched exactly and case-sensitively, which is why both "P12" and "p12"
        // appear.
        return when(Build.MODEL) {
            "Nano 6", "N910 Pro" ,
            "P5", "P8", "e5", "e7", "F20",
            "P12", "S30", "e11", "p12", "F300",
            "F600", "UN20", "X800", "rk3399-Android10" -> true

            else -> NfcAdapter.getDefaultAdapter(context) != null
        }
    }

    /**
     * Both checks always run, so the listener receives every failing reason. An empty list means
     * neither check failed.
     */
    suspend fun deviceCompatibility(listener: CompatibilityListener) {
        val reasons = mutableListOf<DeviceCompatibility>()
        if (!isSdkSupported()) {
            reasons.add(DeviceCompatibility.UNSUPPORTED_ANDROID_SDK)
        }
        if (!isNfcCapable()) {
            reasons.add(DeviceCompatibility.UNSUPPORTED_NFC)
        }
        // Main.immediate skips a re-dispatch when the caller is already on the main thread.
        withContext(Dispatchers.Main.immediate) { DeviceCompatibilityCheck(reasons, listener) }
    }

    suspend fun getReconciliationByUuid(
        reconciliationUuid: String,
        listener: GetReconcileListener
    ) {
        val onInstallRequired: suspend () -> Unit =
            { withContext(Dispatchers.Main) { ReconciliationInstallCheck(this@WeldaRiaLogicBase, reconciliationUuid, listener) } }
        // Both fallbacks switch to Main, so the listener is called on the main thread whichever
        // path fails.
        val onNotAuthenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { ReconcileNotAuthenticatedLambda(this@WeldaRiaLogicBase, reconciliationUuid, listener) } }
        // Every public operation follows the same order: SDK check, then install state, then the
        // plugin call on IO. The unsupported handler runs on the caller's dispatcher, not Main.
        if (!isSdkSupported()) {
            ReconcileUnsupportedVersionLambda(listener)
            return
        }
        val installed = isPluginInstalled()
        // The plugin is contacted only when it is installed and setupDone is false. Every other
        // state goes to the install-required path.
        if (installed && !setupDone) {
            withContext(Dispatchers.IO) {
                ServiceCommunication.getReconciliationByUuid(
                    context,
                    sessionUuid,
                    reconciliationUuid,
                    locale,
                    ReconciliationBundleHandler(
                        listener,
                        onNotAuthenticated,
                        onInstallRequired
                    )
                )
            }
        } else {
            onInstallRequired()
        }
    }

    suspend fun getReconciliationListPage(
        page: Int,
        size: Int,
        fromDate: LocalDateTime,
        toDate: LocalDateTime,
        listener: GetReconciliationPageListener
    ) {
        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                ReconciliationPageInstallRequired(
                    this@WeldaRiaLogicBase,
                    page,
                    size,
                    fromDate,
                    toDate,
                    listener
                )
            }
        }
        val onNotAuthenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { ReconciliationPageNotAuthenticated(this@WeldaRiaLogicBase, page, size, fromDate, toDate, listener) } }
        if (!isSdkSupported()) {
            ListPageUnsupportedVersion(listener)
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            withContext(Dispatchers.IO) {
                // Here size follows the dates, while getTransactionListPage passes the dates
                // before page and size. Keep each order when editing.
                ServiceCommunication.getReconciliationListPage(
                    context,
                    sessionUuid,
                    page,
                    fromDate,
                    toDate,
                    size,
                    locale,
                    ReconciliationPageCoroutine(
                        listener,
                        onNotAuthenticated,
                        onInstallRequired
                    )
                )
            }
        } else {
            onInstallRequired()
        }
    }

    suspend fun getTransactionByUuid(
        transactionUuid: String,
        listener: GetTransactionListener
    ) {
        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                TransactionInstallRequiredAction(this@WeldaRiaLogicBase, transactionUuid, listener)
            }
        }
        val onNotAuthenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { TransactionNotAuthenticatedCoroutine(this@WeldaRiaLogicBase, transactionUuid, listener) } }
        if (!isSdkSupported()) {
            TransactionUnsupportedVersion(listener)
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            withContext(Dispatchers.IO) {
                ServiceCommunication.getTransactionByUuid(
                    context,
                    sessionUuid,
                    transactionUuid,
                    locale,
                    TransactionBundleHandler(
                        listener,
                        onNotAuthenticated,
                        onInstallRequired
                    )
                )
            }
        } else {
            onInstallRequired()
        }
    }

    suspend fun getTransactionListPage(
        page: Int,
        size: Int,
        fromDate: LocalDateTime,
        toDate: LocalDateTime,
        listener: GetTransactionPageListener
    ) {
        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                TransactionListInstallCheckCoroutine(
                    this@WeldaRiaLogicBase,
                    page,
                    size,
                    fromDate,
                    toDate,
                    listener
                )
            }
        }
        val onNotAuthenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { TransactionListNotAuthenticatedCoroutine(this@WeldaRiaLogicBase, page, size, fromDate, toDate, listener) } }
        if (!isSdkSupported()) {
            TransactionListPageUnsupportedVersion(listener)
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            withContext(Dispatchers.IO) {
                ServiceCommunication.getTransactionListPage(
                    context,
                    sessionUuid,
                    fromDate,
                    toDate,
                    page,
                    size,
                    locale,
                    TransactionListPageCoroutine(
                        listener,
                        onNotAuthenticated,
                        onInstallRequired
                    )
                )
            }
        } else {
            onInstallRequired()
        }
    }

    /**
     * Shared by the operations and by subclasses. A missing package is reported as false rather
     * than thrown.
     */
    protected fun isPluginInstalled(): Boolean {
        return try {
            context.packageManager.getPackageInfo(pluginPkg, 0)
            true
        } catch (ignored: PackageManager.NameNotFoundException) {
            false
        }
    }

    suspend fun logout(forceLogout: Boolean, listener: LogoutListener) {
        val onInstallRequired: suspend () -> Unit =
            { withContext(Dispatchers.Main) { LogoutVersionLambda(this@WeldaRiaLogicBase, forceLogout, listener) } }
        // Logout overwrites the stored uuid with an empty string instead of removing the key, so
        // sessionUuid is non-null after any logout.
        val clearSession: () -> Unit = {
            saveSessionUuid("")
        }
        if (!isSdkSupported()) {
            LogoutUnsupportedVersionAction(listener)
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            withContext(Dispatchers.IO) {
                ServiceCommunication.logout(
                    context,
                    sessionUuid,
                    forceLogout,
                    LogoutBundleLambda(clearSession, listener)
                )
            }
        } else {
            onInstallRequired()
        }
    }

    suspend fun paymentSession(
        appId: String,
        timeout: Long,
        showLoader: Boolean,
        enableBeep: Boolean,
        forceDemoMode: Boolean,
        listener: SessionListener
    ) {
        val onUnsupported: suspend () -> Unit = { withContext(Dispatchers.Main) { PaymentUnsupportedVersionHandler(listener) } }
        // Unlike the other install-required handlers, this one does not switch to Main itself.
        val onInstallRequired: suspend () -> Unit = { PaymentSessionInstallRequired(listener) }
        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                PaymentSessionNotAuthenticated(
                    this@WeldaRiaLogicBase,
                    forceDemoMode,
                    appId,
                    timeout,
                    showLoader,
                    enableBeep,
                    listener
                )
            }
        }
        if (!isSdkSupported()) {
            onUnsupported()
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            // The bundle step is built before switching to IO. Its fallbacks switch back to Main
            // on their own.
            val bundleLambda = PaymentSessionBundleStep(onNotAuthenticated, onInstallRequired, listener)
            withContext(Dispatchers.IO) {
                ServiceCommunication.session(
                    context,
                    sessionUuid,
                    null,
                    appId,
                    timeout,
                    showLoader,
                    forceDemoMode,
                    enableBeep,
                    bundleLambda
                )
            }
        } else {
            onInstallRequired()
        }
    }

    suspend fun purchase(
        transactionUuid: UUID,
        amount: Long,
        customerReferenceNumber: String?,
        showLoader: Boolean,
        enableBeep: Boolean,
        forceDemoMode: Boolean,
        timeout: Long,
        listener: PurchaseListener
    ) {
        val onInstallRequired: suspend () -> Unit =
            { withContext(Dispatchers.Main) { PurchaseInstallRequiredLambda(this@WeldaRiaLogicBase, transactionUuid, amount, customerReferenceNumber, showLoader, enableBeep, forceDemoMode, timeout, listener) } }
        val onNotAuthenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { PurchaseNotAuthenticatedCoroutine(this@WeldaRiaLogicBase, forceDemoMode, transactionUuid, amount, customerReferenceNumber, showLoader, enableBeep, timeout, listener) } }
        if (!isSdkSupported()) {
            PurchaseUnsupportedVersionAction(listener)
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            withContext(Dispatchers.IO) {
                // Purchase and refund share the payment call and differ by the type string.
                // Purchase passes null for the arn and extra-data slots and false for reconcile.
                ServiceCommunication.payment(
                    context,
                    sessionUuid,
                    transactionUuid,
                    "purchase",
                    amount,
                    locale,
                    null,
                    customerReferenceNumber,
                    showLoader,
                    enableBeep,
                    false,
                    forceDemoMode,
                    timeout,
                    null,
                    PurchaseBundleLambda(
                        onNotAuthenticated,
                        onInstallRequired,
                        listener
                    )
                )
            }
        } else {
            onInstallRequired()
        }
    }

    suspend fun reconcile(
        reconciliationUuid: UUID,
        enableReceiptUI: Boolean,
        showLoader: Boolean,
        saveFailedReceipt: String?,
        timeout: Long,
        listener: ReconcileListener
    ) {
        val onInstallRequired: suspend () -> Unit =
            { withContext(Dispatchers.Main) { ReconcileInstallRequiredAction(this@WeldaRiaLogicBase, reconciliationUuid, enableReceiptUI, showLoader, saveFailedReceipt, timeout, listener) } }
        val onNotAuthenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { ReconcileNotAuthenticatedHandler(this@WeldaRiaLogicBase, showLoader, reconciliationUuid, enableReceiptUI, saveFailedReceipt, timeout, listener) } }
        if (!isSdkSupported()) {
            ReconcileUnsupportedVersion(listener)
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            withContext(Dispatchers.IO) {
                // This call takes reconciliationUuid before sessionUuid, the reverse of the other
                // ServiceCommunication calls.
                ServiceCommunication.reconcile(
                    context,
                    reconciliationUuid,
                    sessionUuid,
                    enableReceiptUI,
                    showLoader,
                    saveFailedReceipt,
                    timeout,
                    locale,
                    ReconcileCoroutine(
                        onNotAuthenticated,
                        onInstallRequired,
                        listener
                    )
                )
            }
        } else {
            onInstallRequired()
        }
    }

    suspend fun refund(
        transactionUuid: UUID,
        amount: Long,
        arn: String,
        customerReferenceNumber: String?,
        enableReceiptUI: Boolean,
        enableBeep: Boolean,
        enableReconcile: Boolean,
        forceDemoMode: Boolean,
        timeout: Long,
        extraData: String?,
        listener: RefundListener
    ) {
        val onInstallRequired: suspend () -> Unit =
            { withContext(Dispatchers.Main) { RefundInstallRequiredLambda(this@WeldaRiaLogicBase, transactionUuid, amount, arn, customerReferenceNumber, enableReceiptUI, enableBeep, enableReconcile, forceDemoMode, timeout, extraData, listener) } }
        val onNotAuthenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { RefundNotAuthenticatedCoroutine(this@WeldaRiaLogicBase, enableBeep, transactionUuid, amount, arn, customerReferenceNumber, enableReceiptUI, enableReconcile, forceDemoMode, timeout, extraData, listener) } }
        if (!isSdkSupported()) {
            RefundUnsupportedVersionAction(listener)
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            withContext(Dispatchers.IO) {
                ServiceCommunication.payment(
                    context,
                    sessionUuid,
                    transactionUuid,
                    "refund",
                    amount,
                    locale,
                    arn,
                    customerReferenceNumber,
                    enableReceiptUI,
                    forceDemoMode,
                    enableReconcile,
                    enableBeep,
                    timeout,
                    extraData,
                    RefundResultLambda(onNotAuthenticated, onInstallRequired, listener)
                )
            }
        } else {
            onInstallRequired()
        }
    }

    /**
     * No SDK or install check happens here. The request goes straight to binding the plugin
     * service with the package resolved at construction.
     */
    suspend fun requestCancel(force: Boolean, listener: CancelListener) {
        withContext(Dispatchers.IO) {
            ServiceCommunication.bindPluginService(
                force,
                context,
                getPluginPackage(),
                listener
            )
        }
    }

    suspend fun reversal(
        transactionUuid: String,
        enableBeep: Boolean,
        showLoader: Boolean,
        timeout: Long,
        listener: ReversalListener
    ) {
        val onInstallRequired: suspend () -> Unit =
            { withContext(Dispatchers.Main) { ReversalInstallRequiredContinuation(this@WeldaRiaLogicBase, transactionUuid, enableBeep, showLoader, timeout, listener) } }
        val onNotAuthenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { ReversalNotAuthenticatedContinuation(this@WeldaRiaLogicBase, showLoader, transactionUuid, enableBeep, timeout, listener) } }
        if (!isSdkSupported()) {
            ReversalUnsupportedVersionContinuation(listener)
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            withContext(Dispatchers.IO) {
                ServiceCommunication.reversal(
                    context,
                    sessionUuid,
                    transactionUuid,
                    enableBeep,
                    showLoader,
                    timeout,
                    locale,
                    ReversalPageCoroutine(
                        onNotAuthenticated,
                        onInstallRequired,
                        listener
                    )
                )
            }
        } else {
            onInstallRequired()
        }
    }

    /**
     * The value is handed on unchanged, null included.
     */
    fun setProxyMetaData(proxyMetaData: String?) {
        ServiceCommunication.setProxyMetaData(proxyMetaData)
    }

    /**
     * When needsSetup is false, the authenticated callback runs without the subclass install
     * check.
     */
    suspend fun setup(forceReload: Boolean, listener: SetupListener) {
        val authenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { SetupAuthenticatedCallback(this@WeldaRiaLogicBase, forceReload, listener) } }
        if (needsSetup()) {
            // checkPluginInstalled runs on Main, and a NotInstalled failure is reported to the
            // listener on the main thread.
            withContext(Dispatchers.Main) {
                val installed = checkPluginInstalled()
                if (installed) {
                    authenticated()
                } else {
                    listener.onSetupFailed(SetupFailure.NotInstalled)
                }
            }
        } else {
            authenticated()
        }
    }

    /**
     * ttl may be null. It is passed through to the service as given.
     */
    fun startShareUrlService(url: String, ttl: Long?, listener: ShareUrlServiceListener) {
        ShareUrlService.start(context, url, ttl, listener)
    }

    fun stopShareUrlService() {
        ShareUrlService.stop(context)
    }
}
