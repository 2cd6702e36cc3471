/*
 * Checks that a URL shared through WeldaRia is served by ShareUrlService as an NFC host card
 * emulation service that a reader can read the URL from. It also checks that stopping, failed
 * reads and timeouts reach the listener and stop the service. Robolectric only records service
 * starts, so startedService() pops the SDK's recorded start intent and builds the service from it.
 * The test then feeds that service APDUs by hand and destroys it itself. heard logs the listener's
 * callbacks in order, so each test compares the whole sequence.
 */
package io.weldaria.sdk_internal.utils.shareUrl

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.cardemulation.ApduServiceInfo
import android.nfc.cardemulation.HostApduService
import android.os.Looper
import io.weldaria.sdk.Environments
import io.weldaria.sdk.WeldaRia
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.listeners.ShareUrlServiceListener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import io.weldaria.sdk_internal.utils.HexUtils
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShareUrlServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val weldaRia = WeldaRia.Builder()
        .context(context)
        .authenticationData(AuthenticationData.Jwt("token-1"))
        .environment(Environments.STAGING)
        .build()
    private val heard = mutableListOf<String>()
    private val listener = object : ShareUrlServiceListener {
        override fun onCreated() { heard.add("created") }
        override fun onProcessed(success: Boolean) { heard.add("processed $success") }
        override fun onDestroyed() { heard.add("destroyed") }
    }
    private val url = "https://pay.weldaria.io/r/42"

    @After
    fun close() = weldaRia.close()

    /** Android's part: the service it creates and starts for the intent the SDK sent. */
    private fun startedService() = Robolectric.buildService(ShareUrlService::class.java, shadowOf(context).nextStartedService)
        .create().startCommand(0, 1)

    /**
     * Passes no extras bundle; only the command bytes matter to the service here.
     */
    private fun ShareUrlService.send(hex: String) = processCommandApdu(HexUtils.hexToBytes(hex), null)

    private fun ShareUrlService.read(hex: String): ByteArray {
        val answer = send(hex)
        // Every successful response must end in the ISO 7816 status word 9000, which read() strips
        // before returning the data.
        assertArrayEquals(HexUtils.hexToBytes("9000"), answer.copyOfRange(answer.size - 2, answer.size))
        return answer.copyOfRange(0, answer.size - 2)
    }

    @Test
    fun readerReadsTheSharedUrlFromTheServiceDeclaredForTheAid() {
        val declared = context.packageManager.queryIntentServices(
            Intent(HostApduService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).single()
        assertEquals(Manifest.permission.BIND_NFC_SERVICE, declared.serviceInfo.permission)
        // The service must be declared once, guarded by BIND_NFC_SERVICE, with this single AID.
        assertEquals(listOf("D2760000850101"), ApduServiceInfo(context.packageManager, declared, true).aids)

        weldaRia.startShareUrlService(url, null, listener)
        val controller = startedService()
        val service = controller.get()
        // The reader flow as ISO 7816 commands: SELECT by the declared AID, SELECT file E103, READ
        // BINARY 15 bytes whose bytes 9 and 10 name file E104, SELECT E104, then read its length
        // and content.
        service.read("00A4040007D276000085010100")
        service.read("00A4000C02E103")
        assertArrayEquals(HexUtils.hexToBytes("E104"), service.read("00B000000F").copyOfRange(9, 11))
        service.read("00A4000C02E104")
        // The first two bytes hold the message length, high byte first. For example, 00 1A gives
        // 26, and the next command becomes 00B000021A.
        val length = service.read("00B0000002").let { (it[0].toInt() shl 8) + it[1] }
        val message = service.read("00B00002%02X".format(length))
        // The message must hold a single record whose URI is the shared URL.
        assertEquals(url, NdefMessage(message).records.single().toUri().toString())

        weldaRia.stopShareUrlService()
        // The stop is only recorded by Robolectric, so the test destroys the service itself.
        assertEquals(ShareUrlService::class.java.name, shadowOf(context).nextStoppedService.component?.className)
        controller.destroy()
        // The many commands of one read report processed true only once.
        assertEquals(listOf("created", "processed true", "destroyed"), heard)
    }

    @Test
    fun readBeforeSelectAndAnyCommandWithoutUrlAnswer6A81() {
        weldaRia.startShareUrlService(url, null, listener)
        val controller = startedService()
        // A READ BINARY before any SELECT is refused and reported to the listener as processed
        // false.
        assertArrayEquals(HexUtils.hexToBytes("6A81"), controller.get().send("00B000000F"))
        controller.destroy()
        assertEquals(listOf("created", "processed false", "destroyed"), heard)

        // Built without the SDK's intent, this service has no URL, so it refuses even the SELECT
        // that succeeded in the first test.
        val unshared = Robolectric.buildService(ShareUrlService::class.java).create().get()
        assertArrayEquals(HexUtils.hexToBytes("6A81"), unshared.send("00A4040007D276000085010100"))
    }

    @Test
    fun timeoutInSecondsStopsSharingUnlessANewerShareReplacedIt() {
        val clock = shadowOf(Looper.getMainLooper())
        weldaRia.startShareUrlService(url, 30L, listener)
        clock.idleFor(Duration.ofSeconds(29))
        // nextStoppedService pops the recorded stop, so each check sees only stops made since the
        // previous check.
        assertNull(shadowOf(context).nextStoppedService)
        // The 30-second timeout fires exactly at 30 s.
        clock.idleFor(Duration.ofSeconds(1))
        assertEquals(ShareUrlService::class.java.name, shadowOf(context).nextStoppedService.component?.className)

        weldaRia.startShareUrlService(url, 30L, listener)
        // A second share without a timeout replaces the timed one. Nothing is stopped 60 s later,
        // so the earlier timer did not end the newer share.
        weldaRia.startShareUrlService(url, null, listener)
        clock.idleFor(Duration.ofSeconds(60))
        assertNull(shadowOf(context).nextStoppedService)
    }
}
