package io.weldaria.sdk.utils.listeners

import android.content.Context

interface StoreInstaller {
    fun install(
        setContext: Context,
        setPaymentPlugin: String,
        setDownloadUrl: String = "",
        setApkName: String = "",
        setListener: InstallListener2
    )
}
