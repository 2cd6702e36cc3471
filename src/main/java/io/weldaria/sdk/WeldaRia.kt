/*
 * Acts as the public entry point for payment operations such as purchase, refund, reversal,
 * reconcile and session, and for transaction and reconciliation queries. Most operations launch a
 * coroutine on a main-thread supervisor scope, get a lazily built WeldaRiaLogic and pass the call
 * and its listener to it. Any uncaught error in that coroutine becomes the listener's
 * general-failure callback. The logic object is held in one field and rebuilt from the stored
 * settings after close() or updateAuthentication() clears it. Instances come from the public
 * constructor or from Builder, and the UI settings are turned into one UIConfiguration when the
 * object is created.
 */
package io.weldaria.sdk

import android.content.Context
import io.weldaria.sdk.utils.PaymentText
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.CancelFailure
import io.weldaria.sdk.utils.enums.CompatibilityFailure
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.LogoutFailure
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.enums.UIPosition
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
import io.weldaria.sdk.utils.validateMessage
import io.weldaria.sdk_internal.data.DataEnvironments
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.time.LocalDateTime
import java.util.Locale
import java.util.UUID

/**
 * The full constructor is private, so networkConfiguration and devApi can only be set through the
 * secondary constructor or Builder.
 */
class WeldaRia private constructor(
    private val context: Context,
    private var authenticationData: AuthenticationData,
    private val locale: Locale,
    environment: Environments,
    uiPosition: UIPosition,
    paymentText: PaymentText,
    private val loadingUi: Boolean,
    private val networkConfiguration: NetworkConfiguration,
    private val devApi: DevApi
) {

    @JvmOverloads
    constructor(
        context: Context,
        authenticationData: AuthenticationData,
        locale: Locale = Locale.getDefault(),
        environment: Environments = Environments.STAGING,
        uiPosition: UIPosition = UIPosition.DEFAULT,
        paymentText: PaymentText = PaymentText(),
        loadingUi: Boolean = true
    ) : this(
        context,
        authenticationData,
        locale,
        environment,
        uiPosition,
        paymentText,
        loadingUi,
        NetworkConfiguration.DEFAULT,
        DevApi(null, null)
    )

    // This instance's logic, dropped on close() and updateAuthentication()
    private var logic: WeldaRiaLogic? = null
    /**
     * Unsynchronized; the next getLogic() call after this builds a new WeldaRiaLogic.
     */
    private fun clearLogic() {
        logic = null
    }

    // Returns the cached instance whenever one exists, so these arguments only matter on the
    // first call after a clear.
    @Synchronized
    private fun getOrCreateLogic(
        context: Context,
        authenticationData: AuthenticationData,
        locale: Locale,
        environments: DataEnvironments,
        uiConfiguration: UIConfiguration,
        loadingUi: Boolean,
        networkConfiguration: NetworkConfiguration,
        devApi: DevApi
    ): WeldaRiaLogic {
        // The elvis returns the cached logic without reading any argument; only a null field leads
        // to construction.
        return logic ?: run {
            WeldaRiaLogic(
                context,
                authenticationData,
                locale,
                environments,
                uiConfiguration,
                loadingUi,
                networkConfiguration,
                devApi
            ).also {
                // Caching happens inside the synchronized call, so two threads racing on an empty
                // field still end up sharing one instance.
                logic = it
            }
        }
    }

    /**
     * A SupervisorJob means a failure in one launched operation does not cancel the scope or the
     * other operations running on it.
     */
    private val job = SupervisorJob()
    /**
     * Launched bodies start on the main dispatcher, so getLogic() and the forwarded calls begin on
     * the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Maps the public environment enum one-to-one onto the internal DataEnvironments; adding an
     * Environments value needs a branch here for the when to compile.
     */
    private val dataEnvironment = when (environment) {
        Environments.STAGING -> DataEnvironments.STAGING
        Environments.SANDBOX -> DataEnvironments.SANDBOX
        Environments.TESTING -> DataEnvironments.TESTING
        Environments.PRODUCTION -> DataEnvironments.PRODUCTION
    }
    /**
     * Horizontal and vertical placement are both derived from the single uiPosition.
     */
    private val horizontalUi = UIConfiguration.getHorizontalUI(uiPosition)
    private val verticalUi = UIConfiguration.getVerticalUI(uiPosition)
    /**
     * Built once during construction, so later logic rebuilds reuse the same UI configuration.
     */
    val uiConfiguration =
        UIConfiguration(horizontalUi, verticalUi, paymentText.paymentTextAr, paymentText.paymentTextEn)


    /**
     * Reads authenticationData at call time, so a rebuild after updateAuthentication() picks up
     * the new credentials.
     */
    private fun getLogic(): WeldaRiaLogic {
        return getOrCreateLogic(
            context,
            authenticationData,
            locale,
            dataEnvironment,
            uiConfiguration,
            loadingUi,
            networkConfiguration,
            devApi
        )
    }

    fun close() {
        // After the scope is cancelled, later launches on it do not run their bodies and do not
        // invoke the exception handlers, so those listeners get no callback.
        scope.cancel()
        clearLogic()
    }

    fun deviceCompatibility(listener: CompatibilityListener) {
        // Any exception thrown while getting the logic or running the check is reported as
        // CompatibilityFailure.GeneralFailure; the error itself is not passed on.
        val exception = CoroutineExceptionHandler { _, error ->
            listener.onDeviceIncompatible(CompatibilityFailure.GeneralFailure)
        }
        scope.launch(exception) {

            getLogic().deviceCompatibility(listener)
        }

    }

    /**
     * Runs close() when this object is collected, which also clears this instance's logic.
     */
    protected fun finalize() {
        // Also clears the cached logic, the same as an explicit close().
        close()
    }


    /**
     * Delegates to the logic; a thrown error is reported as GetDataFailure.GeneralFailure.
     */
    fun getReconciliationByUuid(
        reconciliationUuid: String,
        listener: GetReconcileListener
    ){
        val exception = CoroutineExceptionHandler { _, error ->
            listener.onFailure(GetDataFailure.GeneralFailure)
        }
        scope.launch(exception) {
            getLogic().getReconciliationByUuid(reconciliationUuid, listener)
        }
    }

    /**
     * page, size and the optional date bounds are passed through unchanged; a null start or end
     * date goes to the logic as null.
     */
    fun getReconciliationListPage(
        page: Int,
        size: Int,
        startDate: LocalDateTime?,
        endDate: LocalDateTime?,
        listener: GetReconciliationPageListener
    ){

        val exception = CoroutineExceptionHandler { _, error ->
            listener.onFailure(GetDataFailure.GeneralFailure)
        }
        scope.launch(exception) {
            getLogic().getReconciliationListPage(page, size, startDate, endDate, listener)
        }
    }

    /**
     * Uses the same failure mapping as the reconciliation lookup, GetDataFailure.GeneralFailure.
     */
    fun getTransactionByUuid(
        transactionUuid: String,
        listener: GetTransactionListener
    ){
        val exception = CoroutineExceptionHandler { _, error ->
            listener.onFailure(GetDataFailure.GeneralFailure)
        }
        scope.launch(exception) {
            getLogic().getTransactionByUuid(transactionUuid, listener)
        }
    }

    /**
     * Mirrors getReconciliationListPage but for transactions, with the same null handling for the
     * dates.
     */
    fun getTransactionListPage(
        page: Int,
        size: Int,
        startDate: LocalDateTime?,
        endDate: LocalDateTime?,
        listener: GetTransactionPageListener
    ){
        val exception = CoroutineExceptionHandler { _, error ->
            listener.onFailure(GetDataFailure.GeneralFailure)
        }
        scope.launch(exception) {
            getLogic().getTransactionListPage(page, size, startDate, endDate, listener)
        }
    }


    fun logout(listener: LogoutListener) {
        val exception = CoroutineExceptionHandler { _, error ->
            listener.onLogoutFailed(LogoutFailure.GeneralFailure.INSTANCE)
        }
        scope.launch(exception) {
            // The first argument is always true from this entry point.
            getLogic().logout(true, listener)
        }

    }

    /**
     * A null transactionUuid is forwarded as null; unlike reconcile, no UUID is generated here.
     */
    fun purchase(
        amount: Long,
        customerReferenceNumber: String?,
        enableReceiptUi: Boolean = true,
        enableReversalUi: Boolean,
        finishTimeOut: Long,
        transactionUuid: UUID? = null,
        enableTipping: Boolean = true,
        listener: PurchaseListener
    ) {
        val exception = CoroutineExceptionHandler { _, error ->
            listener.onPurchaseFailed(PurchaseFailure.GeneralFailure)
        }
        scope.launch(exception) {


            // Arguments are positional and in a different order from this method's parameters:
            // transactionUuid first, enableTipping before finishTimeOut. Keep this mapping in step
            // with the logic's signature.
            getLogic().purchase(
                transactionUuid,
                amount,
                customerReferenceNumber,
                enableReceiptUi,
                enableReversalUi,
                enableTipping,
                finishTimeOut,
                listener
            )
        }
    }

    /**
     * enableReceiptUi and enableUi are separate switches and are forwarded separately.
     */
    fun reconcile(
        reconcileId: UUID? = null,
        enableReceiptUi: Boolean = true,
        customerReferenceNumber: String?=null,
        finishTimeOut: Long,
        enableUi: Boolean = true,
        listener: ReconcileListener
    ) {
        val exception = CoroutineExceptionHandler { _, error ->
            listener.onReconcileFailed(ReconcileFailure.GeneralFailure)
        }
        scope.launch(exception) {
            // A null reconcileId is replaced with a fresh random UUID, so every reconcile call
            // reaches the logic with a non-null id.
            getLogic().reconcile(
                reconcileId?:UUID.randomUUID(),
                enableReceiptUi,
                enableUi,
                customerReferenceNumber,
                finishTimeOut,
                listener
            )

        }
    }

    /**
     * Default parameters sit before the required listener, so Kotlin callers who skip them must
     * name the listener argument.
     */
    fun refund(
        amount: Long,
        originTransactionUUID: String?,
        customerReferenceNumber: String?,
        enableReceiptUI: Boolean = true,
        enableReversalUi: Boolean,
        enableTipping: Boolean = true,
        finishTimeOut: Long,
        transactionUuid: UUID? = null,
        description: String? = null,
        receiptEmailEnabled: Boolean = true,
        listener: RefundListener
    ) {
        val exception = CoroutineExceptionHandler { _, error ->
            listener.onRefundFailed(RefundFailure.GeneralFailure)
        }
        scope.launch(exception) {
            // The forwarding order differs from the parameters: receiptEmailEnabled comes right
            // after enableReceiptUI, and description sits just before the listener.
            getLogic().refund(
                transactionUuid,
                amount,
                originTransactionUUID,
                customerReferenceNumber,
                enableReceiptUI,
                receiptEmailEnabled,
                enableTipping,
                enableReversalUi,
                finishTimeOut,
                description,
                listener
            )
        }
    }


    fun requestCancel(forceCancel: Boolean, listener: CancelListener) {
        // Errors are reported through CancelFailure.GeneralFailure.INSTANCE, an object instance,
        // unlike the plain GeneralFailure values the other operations use.
        val exception = CoroutineExceptionHandler { _, error ->
            listener.onCancelFailure(CancelFailure.GeneralFailure.INSTANCE)
        }
        scope.launch(exception) {
            getLogic().requestCancel(forceCancel, listener)
        }
    }

    /**
     * @param originTransactionUUID Make sure to send the origin transaction UUID
     * */
    fun reverse(
        originTransactionUUID: String?,
        enableReceiptUI: Boolean = true,
        finishTimeOut: Long,
        enableReversalUi: Boolean = true,
        listener: ReversalListener
    ) {
        val exception = CoroutineExceptionHandler { _, error ->
            listener.onReversalFailed(ReversalFailure.GeneralFailure)
        }
        scope.launch(exception){
            // Forwards to the logic's reversal method; enableReversalUi is moved ahead of
            // finishTimeOut.
            getLogic().reversal(
                originTransactionUUID,
                enableReceiptUI,
                enableReversalUi,
                finishTimeOut,
                listener
            )
        }
    }

    fun session(
        sessionId: String,
        enableTipping: Boolean,
        enableSessionUi: Boolean,
        finishTimeOut: Long,
        enableUi: Boolean = true,
        listener: SessionListener
    ) {
        val exception = CoroutineExceptionHandler { _, error ->
            listener.onSessionFailed(SessionFailure.GeneralFailure)
        }
        scope.launch(exception) {
            // Forwarded as paymentSession, with finishTimeOut moved to second place.
            getLogic().paymentSession(
                sessionId,
                finishTimeOut,
                enableTipping,
                enableSessionUi,
                enableUi,
                listener
            )
        }
    }

    fun setProxyMetaData(proxyUrl: String?) {
        // Runs on the caller's thread with no coroutine or handler, so exceptions reach the
        // caller; if the logic was cleared, this call builds a new one.
        getLogic().setProxyMetaData(proxyUrl)
    }

    fun setup(setupListener: SetupListener) {
        val exception = CoroutineExceptionHandler { _, error ->
            setupListener.onSetupFailed(SetupFailure.GeneralFailure)
        }
        scope.launch(exception) {
            // The first argument is always true from this entry point; failures map to
            // SetupFailure.GeneralFailure.
            getLogic().setup(true, setupListener)
        }
    }

    fun startShareUrlService(
        url: String,
        timeout: Long? = null,
        listener: ShareUrlServiceListener
    ) {
        // Synchronous like setProxyMetaData; a null timeout is forwarded as null.
        getLogic().startShareUrlService(url, timeout, listener)

    }

    fun stopShareUrlService() {
        // Also goes through getLogic(), so after a clear it stops the service on a freshly built
        // logic.
        getLogic().stopShareUrlService()
    }

    fun updateAuthentication(authenticationData: AuthenticationData) {
        this.authenticationData = authenticationData
        // Coroutines that already hold the old logic keep using it; only later getLogic() calls
        // see the new credentials.
        clearLogic()
    }


    /**
     * Collects settings with chained setters; locale, UI position, payment text, loading UI and
     * network configuration have defaults, while context, authentication data and environment must
     * be set before build().
     */
    class Builder {
        private var context: Context? = null
        private var authenticationData: AuthenticationData? = null
        private var locale: Locale = Locale.getDefault()
        private var environment: Environments? = null
        private var uiPosition: UIPosition = UIPosition.DEFAULT
        private var paymentText: PaymentText = PaymentText()
        private var loadingUi: Boolean = true
        private var networkConfiguration: NetworkConfiguration = NetworkConfiguration.DEFAULT
        private var devApi: DevApi = DevApi(null, null)

        fun context(context: Context): Builder {
            this.context = context
            return this
        }

        fun authenticationData(authenticationData: AuthenticationData): Builder {
            this.authenticationData = authenticationData
            return this
        }


        fun locale(locale: Locale): Builder {
            this.locale = locale
            return this
        }

        fun environment(environments: Environments): Builder {
            this.environment = environments
            return this
        }

        fun uiPosition(uiPosition: UIPosition): Builder {
            this.uiPosition = uiPosition
            return this
        }

        fun paymentText(paymentText: PaymentText): Builder {
            this.paymentText = paymentText
            return this
        }

        // The given DevApi is ignored; build() always uses a default one
        fun internalDevApi(devApi: DevApi): Builder {
            return this
        }

        fun loadingUi(loadingUi: Boolean): Builder {
            this.loadingUi = loadingUi
            return this
        }

        fun networkConfiguration(connectionSelection: NetworkConfiguration): Builder {
            this.networkConfiguration = connectionSelection
            return this
        }

        /**
         * Throws the throwable from validateMessage for the first missing required field, checked
         * in order: context, authentication data, then environment.
         */
        fun build(): WeldaRia {
            return WeldaRia(
                context ?: throw ("_context".validateMessage()),
                authenticationData ?: throw ("_authenticationData".validateMessage()),
                locale,
                environment ?: throw ("_environment".validateMessage()),
                uiPosition,
                paymentText,
                loadingUi,
                networkConfiguration,
                DevApi(null, null)
            )
        }


    }


}
