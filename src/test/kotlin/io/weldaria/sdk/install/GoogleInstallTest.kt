/*
 * Drives the SDK's setup flow through GoogleInstallActivity on a Robolectric device and checks
 * what the install screen shows and how setup ends. Each test gets its WeldaRia from setup(),
 * which starts setup with a listener that writes its result into outcome. setup() then pumps
 * Screens.runUntil until the newest install screen offers Install. Steps go through click(), which
 * first asserts the action button's label, so a click cannot land on a screen in the wrong state.
 * Results are read back through text(). PaymentPlugin is reset as each test instance is built, and
 * the SDK is closed after each test.
 */
package io.weldaria.sdk.install

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.weldaria.sdk.Environments
import io.weldaria.sdk.R
import io.weldaria.sdk.WeldaRia
import io.weldaria.sdk.data.models.InstallErrorCode
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.enums.UIPosition
import io.weldaria.sdk.utils.listeners.SetupListener
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.android.Screens
import stubs.plugin.PaymentPlugin
import stubs.store.AppStore
import stubs.store.StorePage

@RunWith(RobolectricTestRunner::class)
class GoogleInstallTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Built by the first setup() call and kept, so a second setup() in the same test reuses this
     * SDK.
     */
    private var weldaRia: WeldaRia? = null
    /**
     * Stays null while setup runs, then holds "completed" or the SetupFailure the listener
     * received.
     */
    private var outcome: Any? = null

    init {
        // JUnit builds a new instance for each test, so the singleton plugin's recorded requests
        // start empty every time; the request check at the end of the first test relies on this.
        PaymentPlugin.reset()
    }

    @After
    fun close() {
        weldaRia?.close()
    }

    /**
     * Gives null when no install screen has started or the view is absent, so it can serve
     * directly in a polling condition.
     */
    private fun text(id: Int) = Screens.newest(GoogleInstallActivity::class.java)?.findViewById<TextView>(id)?.text?.toString()

    private fun click(label: Int) {
        val screen = Screens.newest(GoogleInstallActivity::class.java)!!
        assertEquals(screen.getString(label), text(R.id.actionBtn))
        screen.findViewById<View>(R.id.actionBtn).performClick()
    }

    /** Runs setup on this device (no plugin) until the install screen offers Install. */
    private fun setup(position: UIPosition = UIPosition.DEFAULT): GoogleInstallActivity {
        // Reuses weldaRia when it is already set, so the position argument only takes effect on
        // the first call in a test.
        val sdk = weldaRia ?: WeldaRia.Builder().context(context).authenticationData(AuthenticationData.Jwt("token-1"))
            .environment(Environments.STAGING).uiPosition(position).build().also { weldaRia = it }
        // Cleared so that a later wait on outcome != null sees only the result of this setup run.
        outcome = null
        sdk.setup(object : SetupListener {
            override fun onSetupCompleted() {
                outcome = "completed"
            }

            override fun onSetupFailed(failure: SetupFailure) {
                outcome = failure
            }
        })
        // The isFinishing check skips an install screen left from an earlier setup in the same
        // test and waits for the fresh one.
        Screens.runUntil { Screens.newest(GoogleInstallActivity::class.java)?.isFinishing == false && text(R.id.titleTv) == "Install" }
        return Screens.newest(GoogleInstallActivity::class.java)!!
    }

    @Test
    @Config(qualifiers = "w600dp")
    fun setupInstallsThePluginThroughTheStoreAndLogsIn() {
        AppStore.install(context)
        val screen = setup(UIPosition.TOP_START)
        // TOP_START gives the container START|TOP gravity and the content the start-side
        // background.
        assertEquals(Gravity.START or Gravity.TOP, screen.findViewById<LinearLayout>(R.id.activityContainer).gravity)
        assertEquals(R.drawable.background_start, shadowOf(screen.findViewById<View>(R.id.contentLayout).background).createdFromResId)
        assertEquals(listOf("Secure card payments", "Powered by WeldaRia", "2.1.73"),
            listOf(R.id.footerTitle, R.id.footerSubtitle, R.id.footerVersion).map(::text))
        click(R.string.install)
        // A package-added broadcast for an unrelated package must not count as the install
        // finishing, so after idling the title is still empty.
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", text(R.id.titleTv))
        Screens.runUntil { text(R.id.actionBtn) == "Done" }
        // The store screen was opened on the market details page of the plugin's package.
        assertEquals("market://details?id=io.weldaria.softpos", Screens.newest(StorePage::class.java)!!.intent.dataString)
        assertEquals("Installation completed", text(R.id.titleTv))
        click(R.string.done)
        Screens.runUntil { outcome != null }
        assertEquals("completed", outcome)
        // Exactly one plugin request was made, command 100, which PaymentPlugin.answer handles as
        // a login.
        assertEquals(listOf(100), PaymentPlugin.requests.map { it.getInt("requestCommand") })
    }

    @Test
    fun storeThatCannotBeOpenedShowsTheFailureCardAndRetryOffersInstallAgain() {
        // Unlike the first test, no AppStore.install call comes before setup, and the Install
        // click ends on Retry.
        val screen = setup()
        click(R.string.install)
        Screens.runUntil { text(R.id.actionBtn) == "Retry" }
        val error = InstallErrorCode.SDK_INSTALL_FAILED.toError()
        // Each field of the failure card shows part of the SDK_INSTALL_FAILED error, in English,
        // with the code as a decimal string.
        assertEquals(listOf("Installation failed", error.error.english, error.source.english, error.code.toString(), error.solution.english),
            listOf(R.id.titleTv, R.id.errorTv, R.id.sourceTv, R.id.codeTv, R.id.solutionTv).map(::text))
        assertEquals(Color.parseColor(error.source.color), screen.findViewById<CardView>(R.id.sourceCard).cardBackgroundColor.defaultColor)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.errorGroup).visibility)
        click(R.string.retry)
        Screens.runUntil { text(R.id.actionBtn) == "Install" }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.errorGroup).visibility)
        // Retry goes back to the offer without ending setup, so the listener was never called.
        assertEquals(null, outcome)
    }

    @Test
    fun closingAMandatoryInstallEarlyEndsSetupInNotInstalled() {
        // Going back on the install screen ends setup with NotInstalled.
        setup().onBackPressedDispatcher.onBackPressed()
        Screens.runUntil { outcome != null }
        assertEquals(SetupFailure.NotInstalled, outcome)
        // The second setup() reuses the SDK but waits for a fresh screen; hiding its bottom sheet
        // must end setup the same way going back did.
        BottomSheetBehavior.from(setup().findViewById<View>(R.id.activityContainer)).state = BottomSheetBehavior.STATE_HIDDEN
        // Moves the paused main looper's clock on by a second, so work posted with a delay after
        // the hide runs before the polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Screens.runUntil { outcome != null }
        assertEquals(SetupFailure.NotInstalled, outcome)
    }
}
