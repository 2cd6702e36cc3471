package io.weldaria.sdk.utils.enums

/**
 * Reasons a device cannot take payments.
 */
enum class DeviceCompatibility {
    UNSUPPORTED_ANDROID_SDK,
    UNSUPPORTED_NFC
}
