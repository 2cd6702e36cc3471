package io.weldaria.sdk.utils.enums

/**
 * Server addresses passed to the plugin; null keeps the plugin's own.
 */
data class DevApi(
    val posUrl: String?,
    val transactionUrl: String?
)
