/*
 * Gates requests to a payment plugin app (login, setup, purchase, refund, reversal, reconcile,
 * logout, payment sessions, and transaction or reconciliation lookups) and hands each one to
 * ServiceCommunication, which answers through a Bundle callback. Most request methods share one
 * shape. They build suspend callbacks for "install required" and "not authenticated", then stop
 * early if Android is below O. They call ServiceCommunication on Dispatchers.IO only when the
 * plugin package is installed and setupDone is false, and otherwise run the install-required
 * callback. Those callbacks, held in small nested classes, switch to the main thread. There they
 * either re-enter the same public method with the same arguments, after a login or a confirming
 * checkPluginInstalled, or report a failure to the listener. State shared across calls is the
 * resolved plugin package, the setupDone flag and a session uuid persisted in SharedPreferences
 * and updated whenever a login hands back a uuid.
 */
package app.weldaria.logic

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.DeviceCompatibility
import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.LogoutFailure
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.RefundFailure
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
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk_internal.utils.shareUrl.ShareUrlService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.time.LocalDateTime
import java.util.Locale
import java.util.UUID

/**
 * Base WeldaRia logic; holds the suspend actions used by its purchase and reconciliation flows.
 *
 * Each public request first checks the SDK version. If the check fails, it reports
 * UNSUPPORTED_SDK_VERSION to its listener on the main thread and goes no further.
 */
abstract class WeldaRiaLogicBase(
    protected val context: Context,
    private val authenticationData: AuthenticationData,
    val locale: Locale,
    environment: DataEnvironments,
    protected val uiConfiguration: UIConfiguration,
    loadingUi: Boolean,
    private val networkConfiguration: NetworkConfiguration,
    private val devApi: DevApi
) {

    /**
     * The plugin package is chosen once per instance. For PRODUCTION and STAGING, the
     * environment's package is kept only if the package manager knows it; otherwise a fixed
     * fallback name is used. SANDBOX and TESTING take the environment's package without checking.
     * The when is used as a value with no else branch, so a new environment value needs its own
     * branch here.
     */
    private val pluginPkg: String = when (environment) {
        DataEnvironments.PRODUCTION, DataEnvironments.STAGING -> {
            try {
                // getPackageInfo is called only to see whether it throws NameNotFoundException;
                // the returned info is discarded.
                context.packageManager.getPackageInfo(
                    environment.pluginPackageName,
                    0
                )
                environment.pluginPackageName
            } catch (e: PackageManager.NameNotFoundException) {
                "io.weldaria.softpos"
            }
        }

        DataEnvironments.SANDBOX, DataEnvironments.TESTING -> {
            environment.pluginPackageName
        }
    }

    /**
     * Every lookup or payment call reaches the plugin only while this is false. needsSetup treats
     * true as a reason to run the install check during setup.
     */
    private var setupDone: Boolean = false
    /**
     * Read once at construction, and null when no login has stored a uuid yet. Later changes go
     * through saveSessionUuid, so this field and the stored value move together.
     */
    private var sessionUuid =
        sharedPreferences().getString("login_session_uuid", null)

    /**
     * Property initialisers and init blocks run in declaration order, so pluginPkg is already
     * resolved here. configure is reached through the type name, not an instance, so it runs again
     * for each instance constructed.
     */
    init {
        ServiceCommunication.configure(pluginPkg, loadingUi, uiConfiguration, networkConfiguration, devApi)
    }

    /**
     * Subclasses decide how installation is confirmed. setup and the install-required classes
     * below call this on Dispatchers.Main. On true, the install-required classes rerun their
     * original request and setup goes on to login.
     */
    abstract suspend fun checkPluginInstalled(): Boolean

    /**
     * Every read and write of the session uuid uses this one private preferences file, which is
     * fetched again on each call.
     */
    private fun sharedPreferences(): SharedPreferences {
        return context.getSharedPreferences("weldaria-sdk-shared-preferences", Context.MODE_PRIVATE)
    }

    /**
     * Login is not gated by the version or install checks. It sends the current session uuid with
     * the authentication data and locale, and timeout defaults to 30. All outcomes are routed
     * through LoginContinuation, which receives four callbacks.
     */
    suspend fun login(
        timeout: Long = 30,
        showLoader: Boolean,
        onSuccess: suspend () -> Unit,
        onStatusCheckFailed: suspend (List<StatusCheckError>) -> Unit,
        onFailure: suspend (String) -> Unit
    ) {
        // The plugin-update path runs on the main thread and is given this instance and every
        // argument of this login call.
        val onPluginUpdateRequired: suspend () -> Unit =
            { withContext(Dispatchers.Main) { LoginPluginUpdateContinuation(this@WeldaRiaLogicBase, timeout, showLoader, onSuccess, onStatusCheckFailed, onFailure).invoke() } }
        // The returned uuid is persisted before the caller's onSuccess runs, so a request retried
        // inside onSuccess already sends the new session uuid.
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
            LoginContinuation(onSuccessLoginReturnUuid, onStatusCheckFailed, onFailure, onPluginUpdateRequired)::invoke
        )
    }

    /**
     * commit writes synchronously, so the uuid is stored before the field changes and before this
     * returns; the annotation only silences the lint hint that prefers apply.
     */
    @SuppressLint("ApplySharedPref")
    private fun saveSessionUuid(uuid: String) {
        sharedPreferences()
            .edit()
            .putString("login_session_uuid", uuid)
            .commit()
        // Requests send this in-memory copy, not the stored value, so without this assignment they
        // would keep the uuid read at construction.
        sessionUuid = uuid
    }

    /**
     * Gives subclasses and requestCancel the package resolved in the constructor.
     */
    protected fun getPluginPackage(): String {
        return pluginPkg
    }

    // Setup is needed when the plugin app is missing or setup has already run.
    private fun needsSetup(): Boolean {
        val pluginInstalled = isPluginInstalled()
        // Example: plugin missing gives true; plugin present with setupDone false gives false, and
        // setup then logs in without asking checkPluginInstalled.
        return !pluginInstalled || setupDone
    }

    /**
     * Build.VERSION_CODES.O is API level 26, so a device on API 25 fails, and each request that
     * checks this stops before contacting the plugin.
     */
    private fun isSdkSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    // These terminal models count as NFC-capable even without a default NFC adapter.
    private fun isNfcCapable(): Boolean{
        // Build.MODEL must equal one listed string exactly, case included, which is why both "P12"
        // and "p12" appear. Any other model counts as capable only when
        // NfcAdapter.getDefaultAdapter returns an adapter.
        return when(Build.MODEL) {
            "Nano 6", "N910 Pro" ,
            "P5", "P8", "e5", "e7", "F20",
            "P12", "S30", "e11", "p12", "F300",
            "F600", "UN20", "X800", "rk3399-Android10" -> true

            else -> NfcAdapter.getDefaultAdapter(context) != null
        }
    }

    suspend fun deviceCompatibility(listener: CompatibilityListener) {
        // Both checks run, so reasons can hold zero, one or two entries. Example: a device on API
        // 25 with an unlisted model and no adapter yields [UNSUPPORTED_ANDROID_SDK,
        // UNSUPPORTED_NFC], while API 26 on model "P8" yields an empty list.
        val reasons = mutableListOf<DeviceCompatibility>()
        if (!isSdkSupported()) {
            reasons.add(DeviceCompatibility.UNSUPPORTED_ANDROID_SDK)
        }
        if (!isNfcCapable()) {
            reasons.add(DeviceCompatibility.UNSUPPORTED_NFC)
        }
        // Dispatchers.Main.immediate skips a re-dispatch when the caller is already on the main
        // thread before DeviceCompatibilityCheck receives the reasons and the listener.
        withContext(Dispatchers.Main.immediate) { DeviceCompatibilityCheck(reasons, listener).check() }
    }

    suspend fun getReconciliationByUuid(
        reconciliationUuid: String,
        listener: GetReconcileListener
    ) {
        // Both fallbacks are built up front but run only later: onNotAuthenticated when the reply
        // handler calls it, and onInstallRequired when the handler calls it or when the plugin is
        // missing or setupDone is true.
        val onInstallRequired: suspend () -> Unit =
            { withContext(Dispatchers.Main) { ReconciliationInstallCheck(this@WeldaRiaLogicBase, reconciliationUuid, listener)() } }
        val onNotAuthenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { ReconcileNotAuthenticatedLambda(this@WeldaRiaLogicBase, reconciliationUuid, listener).invoke(this) } }
        // The version check comes before the install check, so an old Android version is what gets
        // reported even when the plugin is also missing.
        if (!isSdkSupported()) {
            ReconcileUnsupportedVersionLambda(listener)()
            return
        }
        val installed = isPluginInstalled()
        // Both conditions must hold. A missing plugin or a set setupDone skips the IO call
        // entirely and goes straight to the install-required path.
        if (installed && !setupDone) {
            // The plugin call runs on Dispatchers.IO. Its Bundle reply goes to
            // ReconciliationBundleHandler, which holds the listener and both fallbacks.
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
                    )::invoke
                )
            }
        } else {
            onInstallRequired()
        }
    }

    suspend fun getReconciliationListPage(
        page: Int,
        size: Int,
        fromDate: LocalDateTime?,
        toDate: LocalDateTime?,
        listener: GetReconciliationPageListener
    ) {
        // The callback keeps page, size and both dates so that
        // VersionNotInstalledReconciliationCoroutine can rerun this exact page request after
        // confirming installation.
        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                VersionNotInstalledReconciliationCoroutine(
                    this@WeldaRiaLogicBase,
                    page,
                    size,
                    fromDate,
                    toDate,
                    listener
                )()
            }
        }
        // After a successful login, ReconciliationNotAuthenticatedCoroutine requests the same page
        // again with this listener.
        val onNotAuthenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { ReconciliationNotAuthenticatedCoroutine(this@WeldaRiaLogicBase, page, size, fromDate, toDate, listener)() } }
        if (!isSdkSupported()) {
            // ListPageUnsupportedVersion switches to Main itself and reports
            // UNSUPPORTED_SDK_VERSION as GetDataFailure.InvalidStatus.
            ListPageUnsupportedVersion(listener)()
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            withContext(Dispatchers.IO) {
                // ServiceCommunication takes page, then both dates, then size, which differs from
                // this method's own parameter order; null dates are forwarded as null.
                ServiceCommunication.getReconciliationListPage(
                    context,
                    sessionUuid,
                    page,
                    fromDate,
                    toDate,
                    size,
                    locale,
                    ReconciliationListPageAction(
                        listener,
                        onNotAuthenticated,
                        onInstallRequired
                    )::invoke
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
        // TransactionInstallRequiredAction reruns this lookup with the same uuid string when
        // checkPluginInstalled returns true, otherwise it reports NOT_INSTALLED.
        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                TransactionInstallRequiredAction(this@WeldaRiaLogicBase, transactionUuid, listener)()
            }
        }
        // Unlike the other flows, the not-authenticated and unsupported cases here use private
        // member functions rather than nested classes; the result is the same login-then-retry
        // behaviour.
        val onNotAuthenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { getTransactionNotAuthenticatedLambda(transactionUuid, listener) } }
        if (!isSdkSupported()) {
            // This helper switches to Main on its own before calling the listener, so no
            // withContext is needed at this call site.
            getTransactionUnsupportedVersionLambda(listener)
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            withContext(Dispatchers.IO) {
                // The Bundle reply goes to TransactionBundleHandler along with the listener and
                // both fallbacks.
                ServiceCommunication.getTransactionByUuid(
                    context,
                    sessionUuid,
                    transactionUuid,
                    locale,
                    TransactionBundleHandler(
                        listener,
                        onNotAuthenticated,
                        onInstallRequired
                    )::invoke
                )
            }
        } else {
            onInstallRequired()
        }
    }

    suspend fun getTransactionListPage(
        page: Int,
        size: Int,
        fromDate: LocalDateTime?,
        toDate: LocalDateTime?,
        listener: GetTransactionPageListener
    ) {
        val onInstallRequired: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                // Keeps page, size and both dates so the same page can be requested again once
                // installation is confirmed.
                TransactionListInstallCheckCoroutine(
                    this@WeldaRiaLogicBase,
                    page,
                    size,
                    fromDate,
                    toDate,
                    listener
                )()
            }
        }
        val onNotAuthenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { TransactionListNotAuthenticatedCoroutine(this@WeldaRiaLogicBase, page, size, fromDate, toDate, listener)() } }
        if (!isSdkSupported()) {
            // The unsupported case goes through TransactionPageUnsupportedContinuation, which
            // receives only the listener.
            TransactionPageUnsupportedContinuation(listener).invoke()
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            withContext(Dispatchers.IO) {
                // Here both dates come first, then page and size, which is the reverse of the
                // reconciliation list call, so check the argument order when editing either one.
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
                    )::invoke
                )
            }
        } else {
            onInstallRequired()
        }
    }

    /**
     * Checked again on every request, so installing or removing the plugin while this instance
     * lives takes effect on the next call.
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
        // Logout has no not-authenticated fallback. Only the install path and the reply handler
        // decide the outcome.
        val onInstallRequired: suspend () -> Unit =
            { withContext(Dispatchers.Main) { LogoutInstallCheckLambda(this@WeldaRiaLogicBase, forceLogout, listener).invoke(this) } }
        // clearSession overwrites the stored uuid through saveSessionUuid, so the preferences and
        // the field change together. It is a plain function, and handleLogoutResponse decides
        // whether and when it runs.
        val clearSession: () -> Unit = {
            saveSessionUuid("")
        }
        if (!isSdkSupported()) {
            // An unsupported version is reported here as LogoutFailure.GeneralFailure on Main, not
            // as an UNSUPPORTED_SDK_VERSION status. coroutineScope only supplies the scope
            // argument that LogoutVersionLambda expects.
            coroutineScope { LogoutVersionLambda(listener).invoke(this) }
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            withContext(Dispatchers.IO) {
                // The reply goes to LogoutBundleLambda, which carries clearSession and the
                // listener.
                ServiceCommunication.logout(
                    context,
                    sessionUuid,
                    forceLogout,
                    LogoutBundleLambda(clearSession, listener)::invoke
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
        // The switch to Main happens in this lambda rather than inside
        // PaymentUnsupportedVersionHandler.
        val onUnsupported: suspend () -> Unit = { withContext(Dispatchers.Main) { PaymentUnsupportedVersionHandler(listener)() } }
        // This install-required callback has no withContext, so it runs on whichever dispatcher
        // calls it. It receives only the listener, not the session arguments.
        val onInstallRequired: suspend () -> Unit = { PaymentInstallRequiredCallback(listener)() }
        // PaymentNotAuthenticatedHandler gets this instance and every session argument, so the
        // session can be requested again after a login.
        val onNotAuthenticated: suspend () -> Unit = {
            withContext(Dispatchers.Main) {
                PaymentNotAuthenticatedHandler(
                    this@WeldaRiaLogicBase,
                    forceDemoMode,
                    appId,
                    timeout,
                    showLoader,
                    enableBeep,
                    listener
                )()
            }
        }
        if (!isSdkSupported()) {
            onUnsupported()
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            // The reply handler is built before switching to IO. ServiceCommunication.session gets
            // null as its third argument, right after the session uuid.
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
                    bundleLambda::invoke
                )
            }
        } else {
            onInstallRequired()
        }
    }

    suspend fun purchase(
        transactionUuid: UUID?,
        amount: Long,
        customerReferenceNumber: String?,
        showLoader: Boolean,
        enableBeep: Boolean,
        forceDemoMode: Boolean,
        timeout: Long,
        listener: PurchaseListener
    ) {
        // Both fallback classes receive every purchase argument, so a retry resends the same
        // transactionUuid and amount instead of starting a different purchase.
        val onInstallRequired: suspend () -> Unit =
            { withContext(Dispatchers.Main) { PurchaseInstallRequiredLambda(this@WeldaRiaLogicBase, transactionUuid, amount, customerReferenceNumber, showLoader, enableBeep, forceDemoMode, timeout, listener).invoke(this) } }
        val onNotAuthenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { PurchaseNotAuthenticatedCoroutine(this@WeldaRiaLogicBase, forceDemoMode, transactionUuid, amount, customerReferenceNumber, showLoader, enableBeep, timeout, listener)() } }
        if (!isSdkSupported()) {
            // VersionUnsupportedPurchaseCoroutine switches to Main and reports
            // UNSUPPORTED_SDK_VERSION as PurchaseFailure.InvalidStatus.
            VersionUnsupportedPurchaseCoroutine(listener)()
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            withContext(Dispatchers.IO) {
                // Purchase and refund share ServiceCommunication.payment and are told apart by the
                // type string. Compared with refund, this call passes null in the arn and
                // extraData positions and false where refund passes enableReconcile.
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
                    )::invoke
                )
            }
        } else {
            onInstallRequired()
        }
    }

    suspend fun reconcile(
        reconciliationUuid: UUID?,
        enableReceiptUI: Boolean,
        showLoader: Boolean,
        saveFailedReceipt: String?,
        timeout: Long,
        listener: ReconcileListener
    ) {
        // ReconcileInstallRequiredAction stores every reconcile argument and reruns reconcile with
        // them once installation is confirmed.
        val onInstallRequired: suspend () -> Unit =
            { withContext(Dispatchers.Main) { ReconcileInstallRequiredAction(this@WeldaRiaLogicBase, reconciliationUuid, enableReceiptUI, showLoader, saveFailedReceipt, timeout, listener)() } }
        val onNotAuthenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { ReconcileNotAuthenticatedHandler(this@WeldaRiaLogicBase, showLoader, reconciliationUuid, enableReceiptUI, saveFailedReceipt, timeout, listener)() } }
        if (!isSdkSupported()) {
            // ReconcileUnsupportedVersion switches to Main and reports UNSUPPORTED_SDK_VERSION as
            // ReconcileFailure.InvalidStatus.
            ReconcileUnsupportedVersion(listener)()
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            withContext(Dispatchers.IO) {
                // In this call reconciliationUuid comes before sessionUuid, the reverse of the
                // other ServiceCommunication calls in this class.
                ServiceCommunication.reconcile(
                    context,
                    reconciliationUuid,
                    sessionUuid,
                    enableReceiptUI,
                    showLoader,
                    saveFailedReceipt,
                    timeout,
                    locale,
                    ReconcileAction(
                        onNotAuthenticated,
                        onInstallRequired,
                        listener
                    )::invoke
                )
            }
        } else {
            onInstallRequired()
        }
    }

    suspend fun refund(
        transactionUuid: UUID?,
        amount: Long,
        arn: String?,
        customerReferenceNumber: String?,
        enableReceiptUI: Boolean,
        enableBeep: Boolean,
        enableReconcile: Boolean,
        forceDemoMode: Boolean,
        timeout: Long,
        extraData: String?,
        listener: RefundListener
    ) {
        // The install-required path runs the private refundInstallRequiredLambda on Main. When
        // checkPluginInstalled returns true, it calls refund again with all eleven arguments.
        val onInstallRequired: suspend () -> Unit =
            { withContext(Dispatchers.Main) { refundInstallRequiredLambda(transactionUuid, amount, arn, customerReferenceNumber, enableReceiptUI, enableBeep, enableReconcile, forceDemoMode, timeout, extraData, listener) } }
        // RefundNotAuthenticatedCoroutine receives this instance and every refund argument, so it
        // can log in and resend the same refund.
        val onNotAuthenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { RefundNotAuthenticatedCoroutine(this@WeldaRiaLogicBase, enableBeep, transactionUuid, amount, arn, customerReferenceNumber, enableReceiptUI, enableReconcile, forceDemoMode, timeout, extraData, listener)() } }
        if (!isSdkSupported()) {
            RefundUnsupportedVersionAction(listener)()
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            withContext(Dispatchers.IO) {
                // The Bundle reply arrives through an inline lambda rather than a bound reference.
                // The lambda forwards the Bundle, both fallbacks and the listener to
                // refundResultLambda.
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
                    { refundResultLambda(it, onNotAuthenticated, onInstallRequired, listener) }
                )
            }
        } else {
            onInstallRequired()
        }
    }

    /**
     * No version, install or setupDone check is made and no session uuid is sent. This only binds
     * to the service of the resolved plugin package on IO, passing force and the listener straight
     * through.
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

    /**
     * transactionUuid is a nullable String here, whereas purchase and refund take a UUID.
     */
    suspend fun reversal(
        transactionUuid: String?,
        enableBeep: Boolean,
        showLoader: Boolean,
        timeout: Long,
        listener: ReversalListener
    ) {
        // Both fallbacks receive every reversal argument, so a retry resends the same
        // transactionUuid, timeout and flags.
        val onInstallRequired: suspend () -> Unit =
            { withContext(Dispatchers.Main) { ReversalInstallRequiredContinuation(this@WeldaRiaLogicBase, transactionUuid, enableBeep, showLoader, timeout, listener).invoke() } }
        val onNotAuthenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { ReversalNotAuthenticatedContinuation(this@WeldaRiaLogicBase, showLoader, transactionUuid, enableBeep, timeout, listener).invoke() } }
        if (!isSdkSupported()) {
            ReversalUnsupportedVersionContinuation(listener).invoke()
            return
        }
        val installed = isPluginInstalled()
        if (installed && !setupDone) {
            withContext(Dispatchers.IO) {
                // The reply goes to ReversalPageCoroutine together with both fallbacks and the
                // listener.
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
                    )::invoke
                )
            }
        } else {
            onInstallRequired()
        }
    }

    /**
     * The value is stored on ServiceCommunication itself, not on this instance, so requests made
     * through any instance see it; null is stored as given.
     */
    fun setProxyMetaData(proxyMetaData: String?) {
        ServiceCommunication.proxyMetaData = proxyMetaData
    }

    suspend fun setup(forceReload: Boolean, listener: SetupListener) {
        // The login step switches to Main and is handed forceReload, which SetupAuthLambda passes
        // to login as showLoader.
        val authenticated: suspend () -> Unit =
            { withContext(Dispatchers.Main) { SetupAuthLambda(this@WeldaRiaLogicBase, forceReload, listener).invoke(this) } }
        // When needsSetup is true, installation is confirmed through checkPluginInstalled on Main
        // before logging in. A false result reports SetupFailure.NotInstalled and skips login.
        if (needsSetup()) {
            withContext(Dispatchers.Main) {
                val installed = checkPluginInstalled()
                if (installed) {
                    authenticated()
                } else {
                    listener.onSetupFailed(SetupFailure.NotInstalled)
                }
            }
        } else {
            // With the plugin present and setupDone false, setup goes straight to login.
            authenticated()
        }
    }

    fun startShareUrlService(url: String, ttl: Long?, listener: ShareUrlServiceListener) {
        // Delegates to ShareUrlService with this instance's context. ttl may be null, and no
        // version or plugin check is made first.
        ShareUrlService.start(context, url, ttl, listener)
    }

    fun stopShareUrlService() {
        // Stops the service through the same context that started it.
        ShareUrlService.stop(context)
    }

    /**
     * Action to execute during reconcile operations.
     */
    open class ReconcileAction(
        private val onNotAuthenticated: suspend () -> Unit,
        private val onUpdateRequired: suspend () -> Unit,
        private val listener: ReconcileListener
    ) {
        /**
         * The class exists so that ReconcileAction(...)::invoke can serve as a Bundle callback. It
         * only carries the fallbacks and listener to handleReconcileResponse.
         */
        suspend operator fun invoke(
            bundle: Bundle
        ) {
            handleReconcileResponse(bundle, onNotAuthenticated, onUpdateRequired, listener)
        }
    }

    /**
     * Action to execute during reconciliation list page operations.
     */
    open class ReconciliationListPageAction(
        private val listener: GetReconciliationPageListener,
        private val onNotAuthenticated: suspend () -> Unit,
        private val onUpdateRequired: suspend () -> Unit
    ) {
        suspend operator fun invoke(
            bundle: Bundle
        ) {
            // Forwards the page listener, the plugin's Bundle and both fallbacks to
            // handleGetReconciliationListPageResponse, which chooses between them.
            handleGetReconciliationListPageResponse(listener, bundle, onNotAuthenticated, onUpdateRequired)
        }
    }

    /**
     * Coroutine class to handle reconciliation when user is not authenticated.
     */
    open class ReconciliationNotAuthenticatedCoroutine(
        private val logic: WeldaRiaLogicBase,
        private val page: Int,
        private val pageSize: Int,
        private val startTime: LocalDateTime?,
        private val endTime: LocalDateTime?,
        private val listener: GetReconciliationPageListener
    ) {
        /**
         * Login status errors reach the page listener as GetDataFailure.InvalidStatus, and other
         * login errors as GetDataFailure.AuthenticationFailed.
         */
        suspend operator fun invoke() {
            // Reconciliation always logs in with showLoader = true, whereas the purchase flow passes
            // its own forceDemoMode through; on success the same page, pageSize and time range are
            // requested again.
            logic.login(showLoader = true,
                onSuccess = {
                    logic.getReconciliationListPage(page, pageSize, startTime, endTime, listener)
                },
                onStatusCheckFailed = { errors ->
                    listener.onFailure(GetDataFailure.InvalidStatus(errors))
                },
                onFailure = { error ->
                    listener.onFailure(GetDataFailure.AuthenticationFailed(error))
                })
        }
    }

    /**
     * Coroutine class to handle purchase when user is not authenticated.
     */
    open class PurchaseNotAuthenticatedCoroutine(
        private val logic: WeldaRiaLogicBase,
        private val forceDemoMode: Boolean,
        private val transactionUuid: UUID?,
        private val amount: Long,
        private val customerReferenceNumber: String?,
        private val showLoader: Boolean,
        private val enableBeep: Boolean,
        private val timeout: Long,
        private val listener: PurchaseListener
    ) {
        /**
         * Login status errors become PurchaseFailure.InvalidStatus and other login errors
         * PurchaseFailure.AuthenticationFailed. The successful path hands every stored argument to
         * PurchaseNotAuthRetryLambda.
         */
        suspend operator fun invoke() {
            // The retry reuses the same transactionUuid and arguments, so it continues the
            // original purchase rather than starting a new one.
            logic.login(
                showLoader = forceDemoMode,
                onSuccess = {
                    PurchaseNotAuthRetryLambda(
                        logic,
                        transactionUuid,
                        amount,
                        customerReferenceNumber,
                        showLoader,
                        enableBeep,
                        forceDemoMode,
                        timeout,
                        listener
                    )()
                },
                onStatusCheckFailed = { errors ->
                    listener.onPurchaseFailed(PurchaseFailure.InvalidStatus(errors))
                },
                onFailure = { error ->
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
        private val startTime: LocalDateTime?,
        private val endTime: LocalDateTime?,
        private val listener: GetReconciliationPageListener
    ) {
        suspend operator fun invoke() {
            // Calling getReconciliationListPage again repeats the version and install checks from
            // the top rather than skipping straight to the plugin call.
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
        suspend operator fun invoke() {
            // It switches to Main itself, so it can be invoked from any dispatcher.
            withContext(Dispatchers.Main) {
                listener.onPurchaseFailed(
                    PurchaseFailure.InvalidStatus(
                        listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)
                    )
                )
            }
        }
    }

    /**
     * Action to execute during transaction list page operations.
     */
    open class TransactionListPageCoroutine(
        private val listener: GetTransactionPageListener,
        private val onNotAuthenticated: suspend () -> Unit,
        private val onUpdateRequired: suspend () -> Unit
    ) {
        suspend operator fun invoke(
            bundle: Bundle
        ) {
            // Forwards the page listener, the Bundle and both fallbacks to
            // handleTransactionListPageResponse; the class only exists to offer a bound invoke.
            handleTransactionListPageResponse(listener, bundle, onNotAuthenticated, onUpdateRequired)
        }
    }

    /**
     * Coroutine class to handle the transaction list when user is not authenticated.
     */
    open class TransactionListNotAuthenticatedCoroutine(
        private val logic: WeldaRiaLogicBase,
        private val page: Int,
        private val pageSize: Int,
        private val startTime: LocalDateTime?,
        private val endTime: LocalDateTime?,
        private val listener: GetTransactionPageListener
    ) {
        suspend operator fun invoke() {
            // Mirrors the reconciliation page flow. Login uses showLoader = true, and on success
            // the same page, size and date range are requested again for this listener.
            logic.login(showLoader = true,
                onSuccess = {
                    logic.getTransactionListPage(page, pageSize, startTime, endTime, listener)
                },
                onStatusCheckFailed = { errors ->
                    listener.onFailure(GetDataFailure.InvalidStatus(errors))
                },
                onFailure = { error ->
                    listener.onFailure(GetDataFailure.AuthenticationFailed(error))
                })
        }
    }

    /**
     * Coroutine class to handle the transaction list when installation is required:
     * retries once installed, otherwise reports NOT_INSTALLED.
     */
    open class TransactionListInstallCheckCoroutine(
        private val logic: WeldaRiaLogicBase,
        private val page: Int,
        private val pageSize: Int,
        private val startTime: LocalDateTime?,
        private val endTime: LocalDateTime?,
        private val listener: GetTransactionPageListener
    ) {
        suspend operator fun invoke() {
            // The retry re-enters getTransactionListPage, so its version and install checks run
            // again.
            if (logic.checkPluginInstalled()) {
                logic.getTransactionListPage(page, pageSize, startTime, endTime, listener)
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
     * Coroutine class to handle refund when user is not authenticated.
     */
    open class RefundNotAuthenticatedCoroutine(
        private val logic: WeldaRiaLogicBase,
        private val enableBeep: Boolean,
        private val transactionUuid: UUID?,
        private val amount: Long,
        private val arn: String?,
        private val customerReferenceNumber: String?,
        private val enableReceiptUI: Boolean,
        private val enableReconcile: Boolean,
        private val forceDemoMode: Boolean,
        private val timeout: Long,
        private val extraData: String?,
        private val listener: RefundListener
    ) {
        /**
         * Failures go through the private refundInvalidStatusLambda and refundAuthFailureLambda,
         * which this nested class can call because it sits inside WeldaRiaLogicBase.
         */
        suspend operator fun invoke() {
            // The retry reuses the same transactionUuid and arguments.
            logic.login(
                showLoader = enableBeep,
                onSuccess = {
                    logic.refundRetryLambda(transactionUuid, amount, arn, customerReferenceNumber, enableReceiptUI, enableBeep, enableReconcile, forceDemoMode, timeout, extraData, listener)
                },
                onStatusCheckFailed = { errors ->
                    logic.refundInvalidStatusLambda(errors, listener)
                },
                onFailure = { error ->
                    logic.refundAuthFailureLambda(error, listener)
                }
            )
        }
    }

    /**
     * Coroutine class to handle refund when the SDK version is unsupported.
     */
    open class RefundUnsupportedVersionAction(
        private val listener: RefundListener
    ) {
        suspend operator fun invoke() {
            // Switches to Main before telling the listener, whatever dispatcher refund was called
            // on.
            withContext(Dispatchers.Main) {
                listener.onRefundFailed(
                    RefundFailure.InvalidStatus(
                        listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)
                    )
                )
            }
        }
    }

    class ListPageUnsupportedVersion(
        private val listener: GetReconciliationPageListener,
    ) {
        /**
         * Expression body: the listener call runs inside withContext(Dispatchers.Main), and
         * whatever it returns becomes this function's result.
         */
        suspend operator fun invoke() = withContext(Dispatchers.Main) {
            listener.onFailure(
                GetDataFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)),
            )
        }
    }


    class TransactionBundleHandler(
        private val listener: GetTransactionListener,
        private val onNotAuthenticated: suspend () -> Unit,
        private val onUpdateRequired: suspend () -> Unit,
    ) {
        /**
         * Passes the listener, the Bundle and both fallbacks to
         * handleGetTransactionByUuidResponse.
         */
        suspend operator fun invoke(bundle: Bundle) =
            handleGetTransactionByUuidResponse(listener, bundle, onNotAuthenticated, onUpdateRequired)
    }


    class TransactionInstallRequiredAction(
        private val weldaRiaLogic: WeldaRiaLogicBase,
        private val transactionUuid: String,
        private val listener: GetTransactionListener,
    ) {
        suspend operator fun invoke() {
            // On confirmation the lookup is rerun with the same uuid string. Otherwise
            // NOT_INSTALLED is wrapped in GetDataFailure.InvalidStatus.
            if (weldaRiaLogic.checkPluginInstalled()) {
                weldaRiaLogic.getTransactionByUuid(transactionUuid, listener)
            } else {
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
            // Reports UNSUPPORTED_SDK_VERSION as ReconcileFailure.InvalidStatus on the main
            // thread.
            withContext(Dispatchers.Main) {
                listener.onReconcileFailed(
                    ReconcileFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)),
                )
            }
        }
    }

    /**
     * If the plugin is installed, this restarts reconcile with the stored arguments. Otherwise it
     * reports NOT_INSTALLED.
     */
    class ReconcileInstallRequiredAction(
        private val weldaRiaLogic: WeldaRiaLogicBase,
        private val reconciliationUuid: UUID?,
        private val enableReceiptUI: Boolean,
        private val showLoader: Boolean,
        private val saveFailedReceipt: String?,
        private val timeout: Long,
        private val listener: ReconcileListener,
    ) {
        suspend operator fun invoke() {
            // The stored values are passed back in the order reconcile declares them, so changing
            // reconcile's parameters means updating this call too.
            if (weldaRiaLogic.checkPluginInstalled()) {
                weldaRiaLogic.reconcile(
                    reconciliationUuid,
                    enableReceiptUI,
                    showLoader,
                    saveFailedReceipt,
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

    class ReconcileNotAuthenticatedHandler(
        private val weldaRiaLogic: WeldaRiaLogicBase,
        private val showLoader: Boolean,
        private val reconciliationUuid: UUID?,
        private val enableReceiptUI: Boolean,
        private val saveFailedReceipt: String?,
        private val timeout: Long,
        private val listener: ReconcileListener,
    ) {
        suspend operator fun invoke() {
            // showLoader is also passed to login. Status and authentication
            // failures reach the listener as InvalidStatus and AuthenticationFailed.
            weldaRiaLogic.login(showLoader = showLoader,
                onSuccess = {
                    weldaRiaLogic.reconcile(
                        reconciliationUuid,
                        enableReceiptUI,
                        showLoader,
                        saveFailedReceipt,
                        timeout,
                        listener,
                    )
                },
                onStatusCheckFailed = { reasons ->
                    listener.onReconcileFailed(
                        ReconcileFailure.InvalidStatus(reasons),
                    )
                },
                onFailure = { reason ->
                    listener.onReconcileFailed(
                        ReconcileFailure.AuthenticationFailed(
                            reason,
                        ),
                    )
                },
            )
        }
    }

    /**
     * Carries clearSession and the listener so that its invoke can act as the logout Bundle
     * callback; being private, only this class builds it.
     */
    private class LogoutBundleLambda(
        private val clearSession: () -> Unit,
        private val listener: LogoutListener
    ) {
        suspend operator fun invoke(bundle: Bundle) {
            // The plain callback is passed where a suspend function is expected
            handleLogoutResponse(clearSession, bundle, listener)
        }
    }

    private class LogoutInstallCheckLambda(
        private val base: WeldaRiaLogicBase,
        private val forceLogout: Boolean,
        private val listener: LogoutListener
    ) {
        suspend operator fun invoke(scope: CoroutineScope) {
            // By the time this runs, onInstallRequired has already switched to Main. Logout reruns
            // with the same forceLogout value, or the listener gets LogoutFailure.NotInstalled.
            if (base.checkPluginInstalled()) {
                base.logout(forceLogout, listener)
            } else {
                listener.onLogoutFailed(LogoutFailure.NotInstalled.INSTANCE)
            }
        }
    }

    private class LogoutVersionLambda(private val listener: LogoutListener) {
        /**
         * Reports LogoutFailure.GeneralFailure on Main, whichever dispatcher logout was called
         * from.
         */
        suspend operator fun invoke(scope: CoroutineScope) {
            withContext(Dispatchers.Main) {
                listener.onLogoutFailed(LogoutFailure.GeneralFailure.INSTANCE)
            }
        }
    }

    private class SetupAuthLambda(
        private val base: WeldaRiaLogicBase,
        private val forceReload: Boolean,
        private val listener: SetupListener
    ) {
        /**
         * Each login outcome is mapped onto exactly one SetupListener call.
         */
        suspend operator fun invoke(scope: CoroutineScope) = base.login(
            showLoader = forceReload,
            onSuccess = { listener.onSetupCompleted() },
            onStatusCheckFailed = { status -> listener.onSetupFailed(SetupFailure.InvalidStatus(status)) },
            onFailure = { message ->
                if (message.contains("Already")) {
                    // The match is on a case-sensitive substring. For example, a message "Already
                    // logged in" completes setup, while "Invalid credentials" becomes
                    // SetupFailure.AuthenticationFailed.
                    listener.onSetupCompleted()
                } else {
                    listener.onSetupFailed(SetupFailure.AuthenticationFailed(message))
                }
            }
        )
    }

    /**
     * Bridges refund's inline reply lambda to handleRefundResponse, passing the Bundle, both
     * fallbacks and the listener unchanged.
     */
    private suspend fun refundResultLambda(
        bundle: Bundle,
        onNotAuthenticated: suspend () -> Unit,
        onUpdateRequired: suspend () -> Unit,
        listener: RefundListener
    ) {
        handleRefundResponse(bundle, onNotAuthenticated, onUpdateRequired, listener)
    }

    // Logs in silently, then retries the lookup or reports the login failure
    private suspend fun getTransactionNotAuthenticatedLambda(
        transactionUuid: String,
        listener: GetTransactionListener
    ) {
        // Timeout 30 equals login's default. Status errors and failure messages are turned into
        // GetDataFailure values by the helpers below.
        login(
            timeout = 30L,
            showLoader = true,
            onSuccess = {
                getTransactionRetryLambda(transactionUuid, listener)
            },
            onStatusCheckFailed = {
                getTransactionInvalidStatusLambda(it, listener)
            },
            onFailure = {
                getTransactionAuthFailureLambda(it, listener)
            },
        )
    }

    private suspend fun getTransactionRetryLambda(transactionUuid: String, listener: GetTransactionListener){
        // Reuses the same transactionUuid and listener, so the retry's result reaches the original
        // caller.
        getTransactionByUuid(transactionUuid = transactionUuid, listener = listener)
    }


    /**
     * Wraps the status list from login unchanged in GetDataFailure.InvalidStatus.
     */
    private fun getTransactionInvalidStatusLambda(statusList: List<StatusCheckError>, listener: GetTransactionListener) {
        listener.onFailure(GetDataFailure.InvalidStatus(statusList))
    }

    /**
     * Wraps the login error message in GetDataFailure.AuthenticationFailed.
     */
    private fun getTransactionAuthFailureLambda(message: String, listener: GetTransactionListener) {
        listener.onFailure(
            GetDataFailure.AuthenticationFailed(message)
        )
    }

    private suspend fun getTransactionUnsupportedVersionLambda(listener: GetTransactionListener) {
        // Switches to Main before delegating, so getTransactionByUuid can call this from any
        // dispatcher.
        withContext(Dispatchers.Main) {
            getTransactionUnsupportedVersionFailureLambda(listener)
        }
    }

    /**
     * Sends a single-element list holding UNSUPPORTED_SDK_VERSION.
     */
    private fun getTransactionUnsupportedVersionFailureLambda(listener: GetTransactionListener) {
        listener.onFailure(
            GetDataFailure.InvalidStatus(
                listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)
            )
        )
    }



    // Retries the refund once the plugin is installed, otherwise reports NOT_INSTALLED
    private suspend fun refundInstallRequiredLambda(
        transactionUuid: UUID?,
        amount: Long,
        arn: String?,
        customerReferenceNumber: String?,
        enableReceiptUI: Boolean,
        enableBeep: Boolean,
        enableReconcile: Boolean,
        forceDemoMode: Boolean,
        timeout: Long,
        extraData: String?,
        listener: RefundListener
    ) {
        // refund is entered again from the top, so its version and install checks run again before
        // any plugin call.
        if (checkPluginInstalled()) {
            refund(transactionUuid, amount, arn, customerReferenceNumber, enableReceiptUI, enableBeep, enableReconcile, forceDemoMode, timeout, extraData, listener)
        } else {
            listener.onRefundFailed(
                RefundFailure.InvalidStatus(
                    listOf(StatusCheckError.NOT_INSTALLED)
                )
            )
        }
    }

    /**
     * Reached from RefundNotAuthenticatedCoroutine after a successful login, by which point the
     * new session uuid has already been saved and is sent with the retry.
     */
    private suspend fun refundRetryLambda(
        transactionUuid: UUID?,
        amount: Long,
        arn: String?,
        customerReferenceNumber: String?,
        enableReceiptUI: Boolean,
        enableBeep: Boolean,
        enableReconcile: Boolean,
        forceDemoMode: Boolean,
        timeout: Long,
        extraData: String?,
        listener: RefundListener
    ) {
        // Every argument is forwarded unchanged, so the retry sends the same transactionUuid, amount
        // and options as the first attempt.
        refund(transactionUuid, amount, arn, customerReferenceNumber, enableReceiptUI, enableBeep, enableReconcile, forceDemoMode, timeout, extraData, listener = listener)
    }



    /**
     * Wraps login's status list in RefundFailure.InvalidStatus for the refund listener.
     */
    private fun refundInvalidStatusLambda(statusList: List<StatusCheckError>, listener: RefundListener) {
        listener.onRefundFailed(RefundFailure.InvalidStatus(statusList))
    }

    /**
     * Wraps login's error message in RefundFailure.AuthenticationFailed.
     */
    private fun refundAuthFailureLambda(message: String, listener: RefundListener) {
        listener.onRefundFailed(RefundFailure.AuthenticationFailed(message))
    }

}
