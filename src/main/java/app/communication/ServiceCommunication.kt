/*
 * Packs payment-related commands (payment, reversal, reconcile, session, login, logout and paged
 * transaction or reconciliation queries) into Bundles and hands them to CommunicationActivity. It
 * also opens a separate bound-service channel for cancelling. Each public request method fills a
 * fresh Bundle with its own keys and passes it to startCommunication. That method adds the shared
 * keys, drawn from the object's configured state, plus the command id, and launches the activity.
 * configure must run before the first request, because the plugin name and UI configuration are
 * lateinit and every launch reads them. Request results reach the caller through onResult, and
 * cancel results reach a CancelListener through a Handler on the main looper.
 */
package app.communication

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.CancelFailure
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.listeners.CancelListener
import io.weldaria.sdk_internal.hiddenApp.CommunicationActivity
import io.weldaria.sdk_internal.hiddenApp.RequestCommands
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.UUID

object ServiceCommunication {
    /**
     * Assigned only in configure; reading it earlier throws UninitializedPropertyAccessException,
     * so every request depends on configure having run first.
     */
    private lateinit var paymentPlugin: String
    /**
     * These three settings start with usable defaults that configure later replaces, unlike the
     * two lateinit fields, which have no value until then.
     */
    private var loadingUi: Boolean = true
    private var networkConfiguration: NetworkConfiguration = NetworkConfiguration.DEFAULT
    private var devApi: DevApi = DevApi(null, null)
    /**
     * Public and read at launch time, so a value set here goes with every later request until it
     * is changed again; null is stored as a null string entry.
     */
    var proxyMetaData: String? = null

    /**
     * Set only in configure, like paymentPlugin; each launch reads its payment texts and the ids
     * of both layout choices.
     */
    private lateinit var uiConfiguration: UIConfiguration

    /**
     * Shared final step of every request: it completes the caller's Bundle with the common keys
     * and starts the activity, and the caller's Bundle is changed in place.
     */
    private fun startCommunication(
        context: Context,
        loginSessionUuid: String?,
        requestCommand: RequestCommands,
        bundle: Bundle,
        enableUiDismiss: Boolean,
        onResult: suspend (Bundle) -> Unit,
    ) {
        // The shared keys are written after the caller's own keys, so any key of the same name set
        // by a request method would be overwritten here.
        bundle.putString("loginSessionUuid", loginSessionUuid)
        // The application's package name is sent rather than the context's own, so an Activity or
        // Service context gives the same value.
        bundle.putString("clientPackageName", context.applicationContext.packageName)
        bundle.putBoolean("enableUiDismiss", enableUiDismiss)

        bundle.putString("paymentTextAr", uiConfiguration.getPaymentTextAr())
        bundle.putString("paymentTextEn", uiConfiguration.getPaymentTextEn())
        bundle.putInt("verticalUi", uiConfiguration.getVerticalUi().id)
        bundle.putInt("horizontalUi", uiConfiguration.getHorizontalUi().id)
        bundle.putInt("networkConfiguration", networkConfiguration.id)
        bundle.putString("posUrl", devApi.posUrl)
        bundle.putString("transactionUrl", devApi.transactionUrl)
        bundle.putBoolean("loadingUi", loadingUi)
        bundle.putInt("requestCommand", requestCommand.id)
        bundle.putString("paymentPlugin",paymentPlugin)
        // A fixed value sent with each request, whatever the configuration.
        bundle.putString("sdkVersion", "97")
        bundle.putString("proxyMetaData", proxyMetaData)

        // A null result is replaced with an empty Bundle, so onResult always gets a non-null
        // Bundle and callers must check for absent keys rather than for null.
        CommunicationActivity.start(context, bundle) { onResult(it ?: Bundle()) }
    }

    /**
     * Sends a reverse command for the given transaction; the outcome is delivered only through
     * onResult.
     */
    suspend fun reversal(
        context: Context,
        loginSessionUuid: String?,
        transactionUuid: String?,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        finishTimeOut: Long,
        locale: Locale,
        onResult: suspend (Bundle) -> Unit,
    ) {
        val requestCommand = RequestCommands.REVERSE
        val bundle = Bundle()
        bundle.putString("transactionUuid", transactionUuid)
        bundle.putBoolean("enableReceiptUi", enableReceiptUi)
        bundle.putString("localeLanguage", locale.language)
        bundle.putLong("finishTimeOut", finishTimeOut)
        startCommunication(
            context,
            loginSessionUuid,
            requestCommand,
            bundle,
            enableUiDismiss,
            onResult,
        )
    }

    /**
     * Sends a payment command; amount is passed through as a Long unchanged, and no range check is
     * done here.
     */
    suspend fun payment(
        context: Context,
        loginSessionUuid: String?,
        uuid: UUID?,
        paymentType: String,
        amount: Long,
        locale: Locale,
        transactionUuid: String?,
        customerReferenceNumber: String?,
        enableReceiptUi: Boolean,
        enableReversal: Boolean,
        enableEditableRefundAmountUi: Boolean,
        enableUiDismiss: Boolean,
        finishTimeOut: Long,
        adminPin: String?,
        onResult: suspend (Bundle) -> Unit,
    ) {
        val requestCommand = RequestCommands.PAYMENT
        val bundle = Bundle()
        bundle.putString("paymentType", paymentType)
        // A null uuid stores a null string under localTransactionId rather than leaving the key
        // out.
        bundle.putString("localTransactionId", uuid?.toString())
        bundle.putLong("amount", amount)
        bundle.putString("transactionUuid", transactionUuid)
        bundle.putLong("finishTimeOut", finishTimeOut)
        bundle.putString("customerReferenceNumber", customerReferenceNumber)
        bundle.putBoolean("enableReceiptUi", enableReceiptUi)
        bundle.putBoolean("enableReversal", enableReversal)
        bundle.putBoolean("enableEditableRefundAmountUi", enableEditableRefundAmountUi)
        bundle.putString("localeLanguage", locale.language)
        bundle.putString("adminPin", adminPin)
        startCommunication(
            context,
            loginSessionUuid,
            requestCommand,
            bundle,
            enableUiDismiss,
            onResult,
        )
    }

    /**
     * Sends a reconcile command; a null uuid stores a null reconcileUuid entry, as payment does
     * for localTransactionId.
     */
    suspend fun reconcile(
        context: Context,
        uuid: UUID?,
        loginSessionUuid: String?,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        adminPin: String?,
        finishTimeOut: Long,
        locale: Locale,
        onResult: suspend (Bundle) -> Unit,
    ) {
        val requestCommand = RequestCommands.RECONCILE
        val bundle = Bundle()
        bundle.putString("reconcileUuid", uuid?.toString())
        bundle.putBoolean("enableReceiptUi", enableReceiptUi)
        bundle.putString("adminPin", adminPin)
        bundle.putString("localeLanguage", locale.language)
        bundle.putLong("finishTimeOut", finishTimeOut)

        startCommunication(
            context,
            loginSessionUuid,
            requestCommand,
            bundle,
            enableUiDismiss,
            onResult,
        )
    }

    /**
     * Unlike most other commands here, session sends no localeLanguage entry, and sessionId is the
     * only non-null string it requires.
     */
    suspend fun session(
        context: Context,
        loginSessionUuid: String?,
        transactionUuid: String?,
        sessionId: String,
        finishTimeOut: Long,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        enableReversal: Boolean,

        onResult: suspend (Bundle) -> Unit,
    ) {
        val requestCommand = RequestCommands.SESSION
        val bundle = Bundle()
        bundle.putString("transactionUuid", transactionUuid)
        bundle.putString("sessionId", sessionId)
        bundle.putLong("finishTimeOut", finishTimeOut)
        bundle.putBoolean("enableReceiptUi", enableReceiptUi)
        bundle.putBoolean("enableReversal", enableReversal)
        startCommunication(
            context,
            loginSessionUuid,
            requestCommand,
            bundle,
            enableUiDismiss,
            onResult,
        )
    }

    /**
     * Login with one of several credential kinds, each written under its own keys before the
     * shared finishTimeOut and locale entries.
     */
    suspend fun login(
        context: Context,
        loginSessionUuid: String?,
        authenticationData: AuthenticationData,
        locale: Locale,
        finishTimeOut: Long,
        enableUiDismiss: Boolean,
        onResult: suspend (Bundle) -> Unit,
    ) {
        val requestCommand = RequestCommands.LOGIN
        val bundle = Bundle()

        // Only the keys of the matching kind are added: Jwt sends a token, Email and Mobile send
        // an identifier plus tid, and the other two kinds send only the marker string "true".
        when (authenticationData) {
            is AuthenticationData.Jwt -> {
                bundle.putString("jwt", authenticationData.jwt)
            }

            is AuthenticationData.Email -> {
                bundle.putString("email", authenticationData.email)
                bundle.putString("tid", authenticationData.tid)
            }

            is AuthenticationData.Mobile -> {
                bundle.putString("mobile", authenticationData.mobile)
                bundle.putString("tid", authenticationData.tid)
            }

            is AuthenticationData.UserEnter -> {
                bundle.putString("userEnter", "true")
            }

            is AuthenticationData.DeviceLinking -> {
                bundle.putString("DeviceConnect", "true")
            }
        }

        bundle.putLong("finishTimeOut", finishTimeOut)
        bundle.putString("localeLanguage", locale.language)


        startCommunication(
            context,
            loginSessionUuid,
            requestCommand,
            bundle,
            enableUiDismiss,
            onResult,
        )
    }

    /**
     * Logout carries no keys of its own; the receiver sees only the shared keys and the LOGOUT
     * command id.
     */
    suspend fun logout(
        context: Context,
        loginSessionUuid: String?,
        enableUiDismiss: Boolean,
        onResult: suspend (Bundle) -> Unit,
    ) {
        val requestCommand = RequestCommands.LOGOUT
        val bundle = Bundle()
        startCommunication(
            context,
            loginSessionUuid,
            requestCommand,
            bundle,
            enableUiDismiss,
            onResult,
        )
    }

    /**
     * Requests one page of transactions; page and pageSize are passed through as given, with no
     * check for negative or zero values.
     */
    suspend fun getTransactionListPage(
        context: Context,
        loginSessionUuid: String?,
        startDate: LocalDateTime?,
        endDate: LocalDateTime?,
        page: Int,
        pageSize: Int,
        locale: Locale,
        onResult: suspend (Bundle) -> Unit,
    ) {
        // Each LocalDateTime is read in the device's default zone; for example, local midnight in
        // a zone three hours ahead of UTC becomes the epoch millis of 21:00 UTC on the day before.
        val startDateMillis =
            startDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        val endDateMillis = endDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()

        val requestCommand = RequestCommands.GET_TRANSACTIONS_LIST
        val bundle = Bundle()
        bundle.putInt("page", page)
        // Both dates are sent as text; a null date gives a null Long, whose toString produces the
        // string "null" rather than a missing entry.
        bundle.putString("startDate", startDateMillis.toString())
        bundle.putString("endDate", endDateMillis.toString())
        bundle.putInt("pageSize", pageSize)
        bundle.putString("localeLanguage", locale.language)
        // Queries always pass true for enableUiDismiss, so callers cannot turn dismissal off for
        // them.
        startCommunication(
            context,
            loginSessionUuid,
            requestCommand,
            bundle,
            true,
            onResult
        )
    }

    suspend fun getTransactionByUuid(
        context: Context,
        loginSessionUuid: String?,
        transactionUuid: String,
        locale: Locale,
        onResult: suspend (Bundle) -> Unit,
    ) {
        val requestCommand = RequestCommands.GET_TRANSACTION_BY_UUID
        val bundle = Bundle()
        bundle.putString("transactionUuid", transactionUuid)
        bundle.putString("localeLanguage", locale.language)
        startCommunication(
            context,
            loginSessionUuid,
            requestCommand,
            bundle,
            true,
            onResult
        )
    }

    /**
     * Converts and sends dates as getTransactionListPage does, but here page comes before the
     * dates in the parameter list, so positional calls must follow this order.
     */
    suspend fun getReconciliationListPage(
        context: Context,
        loginSessionUuid: String?,
        page: Int,
        startDate: LocalDateTime?,
        endDate: LocalDateTime?,
        pageSize: Int,
        locale: Locale,
        onResult: suspend (Bundle) -> Unit,
    ) {
        val startDateMillis =
            startDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        val endDateMillis = endDate?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()

        val requestCommand = RequestCommands.GET_RECONCILIATION_PAGE
        val bundle = Bundle()
        bundle.putInt("page", page)
        bundle.putInt("pageSize", pageSize)
        bundle.putString("startDate", startDateMillis.toString())
        bundle.putString("endDate", endDateMillis.toString())
        bundle.putString("localeLanguage", locale.language)

        startCommunication(
            context,
            loginSessionUuid,
            requestCommand,
            bundle,
            true,
            onResult
        )
    }

    /**
     * Fetches one reconciliation by uuid; the id is non-null here, unlike the nullable ids of the
     * command methods.
     */
    suspend fun getReconciliationByUuid(
        context: Context,
        loginSessionUuid: String?,
        reconciliationUuid: String,
        locale: Locale,
        onResult: suspend (Bundle) -> Unit,
    ) {
        val requestCommand = RequestCommands.GET_RECONCILIATION_BY_UUID
        val bundle = Bundle()
        bundle.putString("reconciliationUuid", reconciliationUuid)
        bundle.putString("localeLanguage", locale.language)

        startCommunication(
            context,
            loginSessionUuid,
            requestCommand,
            bundle,
            true,
            onResult
        )
    }

    /**
     * Asks the plugin's service to cancel, either with or without a reverse, and reports the
     * outcome to the listener once, on the main thread.
     */
    fun bindPluginService(
        withReverse: Boolean,
        context: Context,
        pluginPackageName: String,
        listener: CancelListener,
    ) {
        // Declared lateinit because the handler below refers to it before it is assigned; replies
        // arrive only after bindService, by which time it holds the connection.
        lateinit var mConnection: ServiceConnection
        val mainHandler = object : Handler(Looper.getMainLooper()) {
            // A reply calls both listener methods in turn and then unbinds, so one binding serves
            // one cancel request; a missing key reads as false.
            override fun handleMessage(msgFromPaymentPlugin: Message) {
                super.handleMessage(msgFromPaymentPlugin)

                val data = msgFromPaymentPlugin.data
                val withReverseStatus = data.getBoolean("cancelWithReverseStatus")
                val cancelStatus = data.getBoolean("cancelStatus")
                listener.onCancel(cancelStatus)
                listener.onCancelWithReverse(withReverseStatus)
                context.applicationContext.unbindService(mConnection)
            }
        }

        mConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
                // The reply Messenger wraps the main-looper handler, so the plugin's answer is
                // handled on the main thread.
                val messenger = Messenger(mainHandler)
                val options = createCommunicationOptions(withReverse, messenger)
                // replyTo is what lets the service answer; obtain stored the messenger only as the
                // message's obj field.
                options.replyTo = messenger

                Messenger(service).send(options)
            }

            // A connection lost before the reply is reported as a general failure.
            override fun onServiceDisconnected(arg: ComponentName?) {
                listener.onCancelFailure(CancelFailure.GeneralFailure.INSTANCE)
                // Unbinding here ends the binding after a lost connection, so no later reply
                // reaches the handler through it.
                context.applicationContext.unbindService(this)
            }
        }

        // The action alone does not choose a service; setPackage limits resolution to the plugin's
        // package. If binding fails, the failure is posted to mainHandler, so the listener is
        // called on the main thread after this method returns, as for the other outcomes.
        val serviceIntent =
            Intent("pluginService")
        serviceIntent.setPackage(pluginPackageName)
        // The application context keeps the binding from being tied to a caller's Activity
        // lifetime. A plugin that is missing or refuses the bind is reported as a general failure.
        if (!context.applicationContext.bindService(
            serviceIntent,
            mConnection,
            Context.BIND_AUTO_CREATE
        )) mainHandler.post { listener.onCancelFailure(CancelFailure.GeneralFailure.INSTANCE) }

    }

    /**
     * Builds the cancel request; the two flags are always opposites, so withReverse true gives
     * cancelTransaction false and cancelTransactionWithReverse true, and false gives the reverse.
     */
    private fun createCommunicationOptions(withReverse: Boolean, messenger: Messenger): Message {
        // The message has what 0 and carries the reply messenger as obj.
        val options = Message.obtain(null, 0, messenger)
        val bundle = Bundle()

        bundle.putBoolean("cancelTransaction", withReverse.not())
        bundle.putBoolean("cancelTransactionWithReverse", withReverse)

        options.data = bundle
        return options
    }

    /**
     * Replaces all five settings at once; requests read them at launch, so a new configuration
     * affects only requests started afterwards.
     */
    fun configure(
        setPaymentPlugin: String,
        setLoadingUi: Boolean,
        setUIConfiguration: UIConfiguration,
        setNetworkConfiguration: NetworkConfiguration,
        setDevApi: DevApi
    ) {
        paymentPlugin = setPaymentPlugin
        loadingUi = setLoadingUi
        uiConfiguration = setUIConfiguration
        networkConfiguration = setNetworkConfiguration
        devApi = setDevApi

    }
}
