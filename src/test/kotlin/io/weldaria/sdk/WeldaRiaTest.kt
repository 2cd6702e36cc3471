package io.weldaria.sdk

import android.content.pm.PackageManager
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.CompatibilityFailure
import io.weldaria.sdk.utils.enums.DeviceCompatibility
import io.weldaria.sdk.utils.listeners.CompatibilityListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import stubs.android.Screens
import stubs.plugin.PaymentPlugin

@RunWith(RobolectricTestRunner::class)
class WeldaRiaTest {
    private val context = RuntimeEnvironment.getApplication()
    private val weldaRia = WeldaRia.Builder()
        .context(context)
        .authenticationData(AuthenticationData.Jwt("token-1"))
        .environment(Environments.STAGING)
        .build()

    init {
        PaymentPlugin.reset()
    }

    @After
    fun close() = weldaRia.close()

    private fun compatibility(): Any? {
        var answer: Any? = null
        weldaRia.deviceCompatibility(object : CompatibilityListener {
            override fun onDeviceCompatible() {
                answer = "compatible"
            }

            override fun onDeviceIncompatible(failure: CompatibilityFailure) {
                answer = failure
            }
        })
        Screens.runUntil { answer != null }
        return answer
    }

    @Test
    fun deviceWithNfcIsCompatible() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        assertEquals("compatible", compatibility())
    }

    @Test
    fun deviceWithoutNfcIsIncompatibleUnlessAKnownTerminal() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, false)
        assertEquals(CompatibilityFailure.Incompatible(listOf(DeviceCompatibility.UNSUPPORTED_NFC)), compatibility())
        ShadowBuild.setModel("P12")
        assertEquals("compatible", compatibility())
    }
}
