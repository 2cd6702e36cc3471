/*
 * Connects the base logic's plugin checks to the SDK's install screen. The plugin name and the
 * must-install test come from the base's plugin lookups. checkPluginInstalled opens
 * GoogleInstallActivity with this object as its InstallListener and suspends on a
 * CompletableDeferred kept in installResult. When the screen calls onInstallCompleted, that
 * deferred is completed and the field is cleared, so checkPluginInstalled must run before the
 * callback for the result to arrive.
 */
package io.weldaria.sdk

import android.content.Context
import app.weldaria.logic.WeldaRiaLogicBase
import io.weldaria.sdk.install.GoogleInstallActivity
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.listeners.InstallListener
import io.weldaria.sdk_internal.data.DataEnvironments
import kotlinx.coroutines.CompletableDeferred
import java.util.Locale

/**
 * Answers the base's install checks with the SDK's install screen.
 */
internal class WeldaRiaLogic(
    context: Context,
    authenticationData: AuthenticationData,
    locale: Locale,
    environment: DataEnvironments,
    uiConfiguration: UIConfiguration,
    loadingUi: Boolean,
    networkConfiguration: NetworkConfiguration,
    devApi: DevApi
) : WeldaRiaLogicBase(
    context,
    authenticationData,
    locale,
    environment,
    uiConfiguration,
    loadingUi,
    networkConfiguration,
    devApi
), InstallListener {

    /**
     * Null when no install screen is waiting; a callback arriving then completes nothing.
     */
    private var installResult: CompletableDeferred<Boolean>? = null

    override val paymentPluginName: String
        get() = getPluginPackage()

    override fun isMustInstall(): Boolean = !isPluginInstalled()

    /**
     * Opens the install screen and suspends until it closes and reports through
     * onInstallCompleted whether the plugin can be used.
     */
    override suspend fun checkPluginInstalled(): Boolean {
        val result = CompletableDeferred<Boolean>()
        installResult = result
        GoogleInstallActivity.start(context, uiConfiguration, this)
        return result.await()
    }

    override suspend fun onInstallCompleted(isInstalled: Boolean) {
        installResult?.complete(isInstalled)
        installResult = null
    }
}
