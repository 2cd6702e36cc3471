/*
 * Turns each SDK request into a Bundle and hands it to CommunicationActivity, except cancel and
 * dismiss, which bind straight to a service in the payment plugin. setConfigurationValue must run
 * before any request, because send reads the lateinit configuration fields it fills. Each public
 * request method adds only its own keys. send then stamps the shared configuration, the command id
 * and the caller's package onto that bundle and passes the caller's callback through unchanged.
 * requestCancel and dismiss each bind a service by intent action, send one Messenger message whose
 * replyTo handler runs on the main looper, report the reply to a listener and unbind.
 */
package io.weldaria.sdk_internal.hiddenApp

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
import android.os.RemoteException

import io.weldaria.sdk.utils.SecondDisplayConfiguration
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.CancelFailure
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.HorizontalUI
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.SupportSecondDisplay
import io.weldaria.sdk.utils.enums.VerticalUI
import io.weldaria.sdk.utils.listeners.CancelListener
import io.weldaria.sdk.utils.listeners.DismissListener

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.UUID

internal object ServiceCommunication {
    /**
     * Set only by setConfigurationValue, as are the other lateinit fields below; any request sent
     * before that call throws UninitializedPropertyAccessException when send reads it.
     */
    private lateinit var paymentPlugin: String

    private lateinit var uiConfiguration: UIConfiguration
    private lateinit var verticalSecondDisplayUI: VerticalUI
    private lateinit var horizontalSecondDisplayUI: HorizontalUI

    /**
     * Nullable, unlike its neighbours: a null value goes out as id 0 in the request bundle.
     */
    private var supportSecondDisplay: SupportSecondDisplay? = null
    private lateinit var uiSecondDisplayConfiguration: SecondDisplayConfiguration

    /**
     * Keeps its default of true until setConfigurationValue overwrites it, and is copied into
     * every request as "loadingUi".
     */
    private var loadingUi = true

    private var networkConfiguration = NetworkConfiguration.DEFAULT

    /**
     * Set on its own through setProxyMetaData, so it can change between requests without redoing
     * the rest of the configuration; it is sent as-is, null included.
     */
    private var proxyMetaData: String? = null
    /**
     * Defaults to a DevApi built from two nulls, so until configured both "posUrl" and
     * "transactionUrl" are sent as null strings.
     */
    private var devApi: DevApi = DevApi(null, null)

    /**
     * Common path for every Messenger-free request: it writes the shared keys into the given
     * bundle and forwards bundle and callback to CommunicationActivity.send. The default Bundle()
     * is created fresh on each call, for commands that have no extras of their own.
     */
    private fun send(
        context: Context,
        loginSessionUuid: String?,
        commands: RequestCommands,
        bundle: Bundle = Bundle(),
        enableUiDismiss: Boolean,
        callback: suspend Bundle.() -> Unit
    ) {
        // Shared keys are written after the caller's extras, so a caller key with the same name,
        // such as "loginSessionUuid", would be overwritten here.
        bundle.apply {
            putString("loginSessionUuid", loginSessionUuid)
            putString("clientPackageName", context.applicationContext.packageName)
            putBoolean("enableUiDismiss", enableUiDismiss)
            putString("paymentTextAr", uiConfiguration.paymentTextAr)
            putString("paymentTextEn", uiConfiguration.paymentTextEn)
            putInt("verticalUi", uiConfiguration.verticalUi.id)
            putInt("horizontalUi", uiConfiguration.horizontalUi.id)
            // Example: with supportSecondDisplay unset or null the receiver gets 0; otherwise it
            // gets that value's id.
            putInt("supportSecondDisplay", supportSecondDisplay?.id ?: 0)
            putInt("pinPosition", uiSecondDisplayConfiguration.pinPosition.id)
            putInt("verticalUiSecondDisplay", verticalSecondDisplayUI.id)
            putInt("horizontalUiSecondDisplay", horizontalSecondDisplayUI.id)
            putInt("networkConfiguration", networkConfiguration.id)
            putString("posUrl", devApi.posUrl)
            putString("transactionUrl", devApi.transactionUrl)
            putBoolean("loadingUi", loadingUi)
            // Lets the receiver tell which operation the otherwise similar bundles ask for; the id
            // comes from the RequestCommands value picked by each public method.
            putInt("requestCommand", commands.id)
            putString("paymentPlugin", paymentPlugin)
            // A fixed string that goes out with every request, whatever the command.
            putString("sdkVersion", "115")
            putString("proxyMetaData", proxyMetaData)

        }
        // Control leaves this object here; the callback is not invoked in this file, only handed
        // on.
        CommunicationActivity.send(
            context,
            bundle,
            callback
        )

    }

    /**
     * Asks for one reconciliation by its uuid; the dismiss flag is fixed to true here rather than
     * taken from the caller.
     */
    suspend fun getReconciliationByUuid(
        context: Context,
        loginSessionUuid: String?,
        reconciliationUuid: String?,
        locale: Locale,
        enableReceiptUi: Boolean,
        finishTimeOut: Long,
        callback: suspend Bundle.() -> Unit
    ) {
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            commands = RequestCommands.GET_RECONCILIATION_BY_UUID,
            bundle = Bundle().apply {
                putString("reconciliationUuid", reconciliationUuid)
                putBoolean("enableReceiptUi", enableReceiptUi)
                putLong("finishTimeOut", finishTimeOut)
                putString("localeLanguage", locale.language)
            },
            enableUiDismiss = true,
            callback = callback
        )
    }

    /**
     * Requests one page of reconciliations, optionally limited to a local time window.
     */
    suspend fun getReconciliationListPage(
        context: Context,
        loginSessionUuid: String?,
        page: Int,
        startTime: LocalDateTime?,
        endTime: LocalDateTime?,
        pageSize: Int,
        locale: Locale,
        callback: suspend Bundle.() -> Unit
    ) {
        // The LocalDateTime is read in the device's default zone before it becomes epoch
        // milliseconds; for example, the same wall-clock time on a device at UTC+3 yields a value
        // three hours earlier than on a UTC device.
        val startDate = startTime?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        val endDate = endTime?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            commands = RequestCommands.GET_RECONCILIATION_PAGE,
            bundle = Bundle().apply {
                putInt("page", page)
                putInt("pageSize", pageSize)
                // Dates go out as strings; Kotlin's toString on a null Long gives the text "null",
                // so an open end of the window is sent as that literal text rather than as a
                // missing key.
                putString("startDate", startDate.toString())
                putString("endDate", endDate.toString())
                putString("localeLanguage", locale.language)
            },
            enableUiDismiss = true,
            callback = callback
        )
    }

    /**
     * Looks up one transaction by uuid; like the other lookups it always passes enableUiDismiss as
     * true.
     */
    suspend fun getTransactionByUuid(
        context: Context,
        loginSessionUuid: String?,
        transactionUuid: String?,
        locale: Locale,
        enableReceiptUi: Boolean,
        finishTimeOut: Long,
        callback: suspend Bundle.() -> Unit
    ) {
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            commands = RequestCommands.GET_TRANSACTION_BY_UUID,
            bundle = Bundle().apply {
                putString("transactionUuid", transactionUuid)
                putBoolean("enableReceiptUi", enableReceiptUi)
                putLong("finishTimeOut", finishTimeOut)
                putString("localeLanguage", locale.language)

            },
            enableUiDismiss = true,
            callback = callback
        )
    }


    /**
     * Lists transactions by page with optional time window, reference number and reconciled
     * filter; the millisecond conversion matches getReconciliationListPage.
     */
    suspend fun getTransactionsList(
        context: Context,
        loginSessionUuid: String?,
        startTime: LocalDateTime?,
        endTime: LocalDateTime?,
        page: Int,
        pageSize: Int,
        locale: Locale,
        customerReferenceNumber: String?,
        isReconciled: Boolean? = null,
        callback: suspend Bundle.() -> Unit
    ) {
        val startDate = startTime?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        val endDate = endTime?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()

        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            commands = RequestCommands.GET_TRANSACTIONS_LIST,
            bundle = Bundle().apply {
                putInt("page", page)
                putString("startDate", startDate.toString())
                putString("endDate", endDate.toString())
                putInt("pageSize", pageSize)
                putString("localeLanguage", locale.language)
                putString("customerReferenceNumber", customerReferenceNumber)
                // Unlike the dates, a null filter stays a real null string here, while true or
                // false are sent as "true" or "false".
                putString("isReconciled", isReconciled?.toString())

            },
            enableUiDismiss = true,
            callback = callback
        )
    }

    /**
     * Not suspend, unlike the other requests. It sends no login session uuid and no extras, so the
     * bundle holds only the shared keys and the CHECK_SESSION command.
     */
    fun getUserSession(
        context: Context,
        callback: suspend Bundle.() -> Unit
    ) {
        send(
            context = context,
            loginSessionUuid = null,
            commands = RequestCommands.CHECK_SESSION,
            enableUiDismiss = true,
            callback = callback
        )
    }

    /**
     * Sends the login request; which credential keys appear depends on the AuthenticationData
     * subtype, plus the timeout and language that every variant gets.
     */
    suspend fun login(
        context: Context,
        loginSessionUuid: String?,
        data: AuthenticationData,
        locale: Locale,
        finishTimeOut: Long,
        enableUiDismiss: Boolean,
        callback: suspend Bundle.() -> Unit
    ) {
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            commands = RequestCommands.LOGIN,
            bundle = Bundle().apply {
                // Exhaustive over the five subtypes handled here. Mobile and Email each add their
                // identifier with "tid", Jwt adds only the token, and the last two add a single
                // flag key.
                when (data) {
                    is AuthenticationData.Mobile -> {
                        putString("mobile", data.mobile)
                        putString("tid", data.tid)
                    }

                    is AuthenticationData.Email -> {
                        putString("email", data.email)
                        putString("tid", data.tid)
                    }

                    is AuthenticationData.Jwt -> {
                        putString("jwt", data.jwt)
                    }

                    is AuthenticationData.UserEnter -> {
                        // The flag is the string "true", not a Boolean, so the receiver must read
                        // it with getString.
                        putString("userEnter", "true")
                    }

                    is AuthenticationData.DeviceLinking -> {
                        // Note the key is "DeviceConnect", capitalized, unlike the camel-case keys
                        // used elsewhere.
                        putString("DeviceConnect", "true")
                    }
                }
                putLong("finishTimeOut", finishTimeOut)
                putString("localeLanguage", locale.language)

            },
            enableUiDismiss = enableUiDismiss,

            callback = callback
        )
    }

    /**
     * Sends only the shared keys with the LOGOUT command; the caller chooses whether dismiss is
     * enabled.
     */
    suspend fun logout(
        context: Context,
        loginSessionUuid: String?,
        enableUiDismiss: Boolean,
        callback: suspend Bundle.() -> Unit
    ) {
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            commands = RequestCommands.LOGOUT,
            enableUiDismiss = enableUiDismiss,
            callback = callback
        )

    }

    /**
     * Carries a payment request. The amount is a Long passed through unchanged, and optional ids
     * are sent as null strings when absent.
     */
    suspend fun payment(
        context: Context,
        loginSessionUuid: String?,
        localTransactionId: UUID?,
        paymentType: String?,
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
        callback: suspend Bundle.() -> Unit

    ) {
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            commands = RequestCommands.PAYMENT,
            bundle = Bundle().apply {
                putString("paymentType", paymentType)
                // A null UUID is sent as a null string rather than as "null", because the safe
                // call short-circuits before toString.
                putString("localTransactionId", localTransactionId?.toString())
                putLong("amount", amount)
                putString("transactionUuid", transactionUuid)
                putLong("finishTimeOut", finishTimeOut)
                putString("customerReferenceNumber", customerReferenceNumber)
                putBoolean("enableReceiptUi", enableReceiptUi)
                putBoolean("enableReversal", enableReversal)
                putBoolean("enableEditableRefundAmountUi", enableEditableRefundAmountUi)
                putString("localeLanguage", locale.language)
                putString("adminPin", adminPin)

            },
            enableUiDismiss = enableUiDismiss,
            callback = callback
        )
    }

    /**
     * Starts a reconciliation; the optional reconcile uuid and admin PIN travel as strings, null
     * when absent.
     */
    suspend fun reconcile(
        context: Context,
        reconcileUuid: UUID?,
        loginSessionUuid: String?,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        adminPin: String?,
        finishTimeOut: Long,
        locale: Locale,
        callback: suspend Bundle.() -> Unit
    ) {
        return send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            commands = RequestCommands.RECONCILE,
            bundle = Bundle().apply {
                putString("reconcileUuid", reconcileUuid?.toString())
                putBoolean("enableReceiptUi", enableReceiptUi)
                putString("adminPin", adminPin)
                putString("localeLanguage", locale.language)
                putLong("finishTimeOut", finishTimeOut)

            },
            enableUiDismiss = enableUiDismiss,
            callback = callback
        )
    }

    /**
     * Cancels the in-flight request only when its id matches transactionId. The cancel itself goes
     * to the plugin's "pluginService" over a bound Messenger, not through send, and every outcome
     * reaches the listener.
     */
    suspend fun requestCancel(
        withReverse: Boolean,
        transactionId: String,
        context: Context,
        pluginPackageName: String,
        listener: CancelListener
    ) {
        val mainLooper = Looper.getMainLooper()
        lateinit var conn: ServiceConnection

        // Built before conn exists but only runs once a reply arrives, which can only follow
        // binding; by then conn has been assigned, so the lateinit reference in unbindService is
        // set.
        val incomingHandler = object : Handler(mainLooper) {
            override fun handleMessage(msgFromPaymentPlugin: Message) {
                super.handleMessage(msgFromPaymentPlugin)
                val bundle = msgFromPaymentPlugin.data
                // getBoolean returns false when a key is missing, so a reply without these keys
                // reports both cancels as unsuccessful.
                val pCancelWithReverseStatus = bundle.getBoolean("cancelWithReverseStatus")
                val pCancelStatus = bundle.getBoolean("cancelStatus")
                // Both listener methods fire on every reply, onCancel first, each with its own
                // status.
                listener.onCancel(pCancelStatus)
                listener.onCancelWithReverse(pCancelWithReverseStatus)
                // Unbinding here ends the exchange after exactly one reply; later messages are not
                // expected.
                context.applicationContext.unbindService(conn)
            }
        }
        // sends the cancel request to the plugin once bound; the reply arrives at incomingHandler
        conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                try {
                    val message = Message.obtain()
                    message.data = Bundle().apply {
                        putBoolean("withReverse", withReverse)
                        putString("transactionId", transactionId)
                    }
                    // Without replyTo the plugin would have no Messenger to answer, and
                    // incomingHandler would never run.
                    message.replyTo = Messenger(incomingHandler)
                    Messenger(service).send(message)
                } catch (e: RemoteException) {
                    // A null exception message becomes an empty string so GeneralFailure always
                    // gets text, and the service is unbound because no reply will come.
                    listener.onCancelFailure(CancelFailure.GeneralFailure(e.message ?: ""))
                    context.applicationContext.unbindService(this)
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
            }
        }

        // The id of the request CommunicationActivity currently holds; if there is none, the
        // comparison below is false and the cancel is refused.
        val requestId = CommunicationActivity.getRequestId()

        // Only transactionId is lowercased, so the stored id must already be lowercase to match;
        // for example "AB12" matches a stored "ab12", but a stored "AB12" never matches.
        if (requestId?.equals(transactionId.lowercase()) == true) {
            val mIntent = Intent("pluginService")
            mIntent.setPackage(pluginPackageName)
            // The application context is used so the binding does not depend on the caller's
            // lifecycle. A plugin that is missing or refuses the bind is reported as a failure.
            if (!context.applicationContext.bindService(
                mIntent, conn, Context.BIND_AUTO_CREATE
            )) listener.onCancelFailure(CancelFailure.GeneralFailure("the plugin service could not be bound"))
        } else {
            // Reached both when no request is held and when a different one is.
            listener.onCancelFailure(CancelFailure.GeneralFailure("there is no transaction to cancel"))
        }


    }

    /**
     * Requests reversal of the given transaction through the common send path.
     */
    suspend fun reversal(
        context: Context,
        loginSessionUuid: String?,
        transactionUuid: String?,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        finishTimeOut: Long,
        locale: Locale,
        callback: suspend Bundle.() -> Unit
    ) {
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            commands = RequestCommands.REVERSE,
            bundle = Bundle().apply {
                putString("transactionUuid", transactionUuid)
                putBoolean("enableReceiptUi", enableReceiptUi)
                putString("localeLanguage",locale.language)
                putLong("finishTimeOut", finishTimeOut)

            },
            enableUiDismiss = enableUiDismiss,
            callback = callback
        )
    }

    /**
     * Sends the SESSION command with transaction, session and local ids. This is the only request
     * here without a "localeLanguage" key.
     */
    suspend fun session(
        context: Context,
        loginSessionUuid: String?,
        transactionUuid: String?,
        sessionId: String?,
        localTransactionId: UUID?,
        finishTimeOut: Long,
        enableReceiptUi: Boolean,
        enableUiDismiss: Boolean,
        enableReversal: Boolean,
        callback: suspend Bundle.() -> Unit
    ) {
        send(
            context = context,
            loginSessionUuid = loginSessionUuid,
            commands = RequestCommands.SESSION,
            bundle = Bundle().apply {
                putString("transactionUuid", transactionUuid)
                putString("sessionId", sessionId)
                putString("localTransactionId", localTransactionId?.toString())
                putLong("finishTimeOut", finishTimeOut)
                putBoolean("enableReceiptUi", enableReceiptUi)
                putBoolean("enableReversal", enableReversal)

            },
            enableUiDismiss = enableUiDismiss,
            callback = callback
        )
    }

    /**
     * Asks the plugin's "dismissService" to dismiss its UI. Binding, one message with replyTo, and
     * unbinding after the reply mirror requestCancel, but no request-id check comes first.
     */
    fun dismiss(context: Context, pluginPackageName: String, listener: DismissListener) {
        // 1. get main looper
        val mainLooper = Looper.getMainLooper()
        lateinit var conn: ServiceConnection

        // 2. create handler on the main thread
        // to handle incoming messages from the plugin
        val incomingHandler = object : Handler(mainLooper) {
            override fun handleMessage(msgFromPaymentPlugin: Message) {
                super.handleMessage(msgFromPaymentPlugin)
                val bundle = msgFromPaymentPlugin.data
                // A reply that lacks the key reads as false, which is reported as a dismiss that
                // did not succeed.
                val pDismissStatus = bundle.getBoolean("dismissStatus")
                listener.onDismiss(pDismissStatus)
                // conn is assigned before bindService runs, so it is set by the time any reply can
                // reach this handler.
                context.applicationContext.unbindService(conn)
            }
        }

        // sends the dismiss request to the plugin once bound; the reply arrives at incomingHandler
        conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                try {
                    val message = Message.obtain()
                    // The message carries no data; the action alone tells the plugin what to do,
                    // and replyTo carries the answer back.
                    message.replyTo = Messenger(incomingHandler)
                    Messenger(service).send(message)
                } catch (e: RemoteException) {
                    // A failed send is reported the same way as a negative reply,
                    // onDismiss(false), followed by an unbind.
                    listener.onDismiss(false)
                    context.applicationContext.unbindService(this)
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
            }
        }

        // The action string together with setPackage targets the service inside the named plugin
        // package only.
        val mIntent = Intent("dismissService")
        mIntent.setPackage(pluginPackageName)

        // bind the dismiss service of the payment plugin; a refused bind reports as a refused dismiss
        if (!context.applicationContext.bindService(
            mIntent, conn, Context.BIND_AUTO_CREATE
        )) listener.onDismiss(false)
    }

    /**
     * Must be called before any request, since it is the only place that sets the lateinit fields
     * send reads; calling it again replaces every value, except proxyMetaData.
     */
    fun setConfigurationValue(
        setPaymentPlugin: String,
        loadingUi: Boolean,
        supportSecondDisplay: SupportSecondDisplay?,
        setUIConfiguration: UIConfiguration,
        secondDisplayConfiguration: SecondDisplayConfiguration,
        setNetworkConfiguration: NetworkConfiguration,
        setDevApi: DevApi
    ) {
        this.paymentPlugin = setPaymentPlugin
        this.loadingUi = loadingUi
        this.supportSecondDisplay = supportSecondDisplay
        this.uiConfiguration = setUIConfiguration
        this.uiSecondDisplayConfiguration = secondDisplayConfiguration
        this.networkConfiguration = setNetworkConfiguration
        this.devApi = setDevApi
        // Both second-display layouts come from the same uiPosition, so the horizontal and
        // vertical values sent always stem from one setting.
        this.horizontalSecondDisplayUI = UIConfiguration.getHorizontalUI(secondDisplayConfiguration.uiPosition)
        this.verticalSecondDisplayUI = UIConfiguration.getVerticalUI(secondDisplayConfiguration.uiPosition)

    }

    /**
     * Can be called at any time; the new value goes out with the next request built by send.
     */
    fun setProxyMetaData(proxyMetaData: String?) {
        this.proxyMetaData = proxyMetaData
    }
}
