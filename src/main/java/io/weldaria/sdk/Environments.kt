package io.weldaria.sdk

/**
 * The environment an app connects to; WeldaRia maps each value to a DataEnvironments entry.
 */
enum class Environments {
    STAGING,
    SANDBOX,
    TESTING,
    PRODUCTION
}
