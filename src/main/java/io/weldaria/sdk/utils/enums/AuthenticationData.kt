package io.weldaria.sdk.utils.enums

/**
 * How the plugin logs the user in; sealed, so the login request maps every case.
 */
sealed class AuthenticationData {
    data class Mobile(val mobile: String, val tid: String) : AuthenticationData()
    data class Email(val email: String, val tid: String) : AuthenticationData()
    data class Jwt(val jwt: String) : AuthenticationData()
    data object UserEnter : AuthenticationData()
    data object DeviceLinking : AuthenticationData()
}
