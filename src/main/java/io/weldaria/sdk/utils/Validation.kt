package io.weldaria.sdk.utils

/**
 * The error WeldaRia.Builder.build() throws when the field named by this string was never set.
 */
internal fun String.validateMessage(): Throwable =
    IllegalArgumentException("${removePrefix("_")} is required")
