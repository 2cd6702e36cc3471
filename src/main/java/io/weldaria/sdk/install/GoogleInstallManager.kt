package io.weldaria.sdk.install

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import io.weldaria.sdk.utils.enums.InstallationFailure
import io.weldaria.sdk.utils.listeners.InstallListener2
import io.weldaria.sdk.utils.listeners.StoreInstaller

/**
 * Installs the payment plugin through the store.
 *
 * Opens the store page of the plugin and listens for package installations
 * to report completion to the listener.
 */
class GoogleInstallManager(private val activity: Activity) : StoreInstaller {
    companion object {
        /**
         * Held in the companion so that the receiver can reach the listener. Each install call
         * replaces the previous listener.
         */
        private var currentListener: InstallListener2? = null
    }

    /** The receiver registered by install and the context that registered it. */
    private var receiver: StoreInstallReceiver? = null
    private var receiverContext: Context? = null

    /** Open the store page of the plugin and wait for a package to be installed. */
    override fun install(
        context: Context,
        paymentPlugin: String,
        downloadUrl: String,
        apkName: String,
        listener: InstallListener2
    ) {
        currentListener = listener
        // Started is reported before the store opens, so a failure to open still follows a started
        // callback.
        listener.onInstallStarted()

        val intent=Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=$paymentPlugin"))

        try {
            // startActivity throws when no app handles the market scheme. That case is reported as
            // a failed install and no receiver is registered.
            activity.startActivity(intent)
        }catch (e:Throwable){
            currentListener?.onInstallFailed(installationError = InstallationFailure.InstallFailed("Cannot Resolve Request"))
            return
        }




        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
        // ACTION_PACKAGE_ADDED carries a package: URI, so the filter needs this data scheme to
        // match it.
        intentFilter.addDataScheme("package")
        receiver = StoreInstallReceiver(paymentPlugin)
        receiverContext = context
        context.registerReceiver(receiver, intentFilter)
    }

    /** Called when the installation is cancelled or its screen goes away: stops listening for it. */
    fun reset() {
        receiver?.let { receiverContext?.unregisterReceiver(it) }
        receiver = null
        currentListener = null
    }

    /** Copies the package name to the clipboard and reports completion when the plugin is added. */
    class StoreInstallReceiver(private val paymentPlugin: String) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_PACKAGE_ADDED -> {
                    if (intent.data?.schemeSpecificPart != paymentPlugin) return
                    val clipboard =
                        context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText(
                        "Label",
                        context.packageName
                    )
                    clipboard.setPrimaryClip(clip)
                    currentListener?.onInstallCompleted()
                }
                else -> return
            }
        }
    }

}
