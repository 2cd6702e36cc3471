/*
 * Installs a payment plugin, optionally from a download URL and APK name, and reports progress to
 * the given InstallListener2.
 */
package io.weldaria.sdk.utils.listeners

import android.content.Context

interface StoreInstaller {
    fun install(
        context: Context,
        paymentPlugin: String,
        downloadUrl: String = "",
        apkName: String = "",
        listener: InstallListener2
    )
}
