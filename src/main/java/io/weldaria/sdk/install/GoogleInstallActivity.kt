/*
 * Shows an install flow inside a bottom sheet and reports whether the install completed to a
 * listener once the screen closes. `start` must run first: it stores the listener, UI
 * configuration and initial completion flag in companion fields, which `attachBaseContext`,
 * `onCreate` and `finish` read later. `onCreate` locks orientation, lays out the sheet and footer,
 * then loads the navigation graph at a fixed start destination. Back presses and hiding the sheet
 * both end in `finish`, which sends the current flag to the listener. `markInstallCompleted` can
 * change that flag before then.
 */
package io.weldaria.sdk.install

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.WindowCompat
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.weldaria.sdk.databinding.GoogleInstallBinding
import dev.chrisbanes.insetter.applyInsetter
import io.weldaria.sdk.R
import io.weldaria.sdk.utils.enums.HorizontalUI
import io.weldaria.sdk.utils.enums.VerticalUI
import java.util.Locale
import kotlinx.coroutines.runBlocking
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.WIDE_SCREENS
import io.weldaria.sdk.utils.getWidthDp
import io.weldaria.sdk.utils.listeners.InstallHost
import io.weldaria.sdk.utils.listeners.InstallListener

class GoogleInstallActivity : AppCompatActivity(), InstallHost {


    /**
     * These fields are shared by every instance and outlive activity recreation within the
     * process, so values set by `start` stay visible after a rotation or restart.
     */
    companion object {
        private  var installListener: InstallListener? = null
        private var isInstallCompleted = false
        private var uiConfiguration: UIConfiguration? = null

        fun start(context: Context, uiConfiguration: UIConfiguration, installListener: InstallListener) {
            GoogleInstallActivity.installListener = installListener
            // When the listener says installing is optional, the flag starts true, so closing
            // without any `markInstallCompleted` call reports `onInstallCompleted(true)`.
            isInstallCompleted = !installListener.isMustInstall()
            GoogleInstallActivity.uiConfiguration = uiConfiguration
            val intent = Intent(context, GoogleInstallActivity::class.java)
            // NEW_TASK lets a non-activity context launch this screen, and CLEAR_TASK removes the
            // activities already in that task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
        }
    }
    private lateinit var binding: GoogleInstallBinding

    private fun applyUiConfiguration() {
        val widthDp = getWidthDp()
        // Gravity and backgrounds change only at or above `WIDE_SCREENS`, so narrower screens keep
        // the layout's own values.
        if (widthDp >= WIDE_SCREENS) {
            val horizontalUI = uiConfiguration?.getHorizontalUi() ?: HorizontalUI.DEFAULT
            // The cast picks the enum's static Companion field over the nested class of that name.
            val horizontalGravity = (HorizontalUI.Companion as HorizontalUI.Companion).horizontalLayoutGravity(horizontalUI.id)

            val verticalUI = uiConfiguration?.getVerticalUi() ?: VerticalUI.DEFAULT
            val verticalGravity = (VerticalUI.Companion as VerticalUI.Companion).verticalLayoutGravity(verticalUI.id)

            // The two gravity flags are OR-ed into one value, for example start plus bottom places
            // the sheet in the lower start corner.
            binding.activityContainer.gravity = horizontalGravity or verticalGravity

            // These checks read the stored configuration without the DEFAULT fallback, so a null
            // configuration leaves the background unchanged.
            when (uiConfiguration?.getVerticalUi()?.id) {
                VerticalUI.TOP.id -> binding.contentLayout?.background = AppCompatResources.getDrawable(this, R.drawable.background_top)
                VerticalUI.BOTTOM.id -> binding.contentLayout?.background = AppCompatResources.getDrawable(this, R.drawable.background_bottom)
                else -> {}
            }

            // This block runs after the vertical one, so if both sides are set it wins, for
            // example TOP with END ends with `background_end`.
            when (uiConfiguration?.getHorizontalUi()?.id) {
                HorizontalUI.LEFT.id, HorizontalUI.START.id -> binding.contentLayout?.background = AppCompatResources.getDrawable(this, R.drawable.background_start)
                HorizontalUI.RIGHT.id, HorizontalUI.END.id -> binding.contentLayout?.background = AppCompatResources.getDrawable(this, R.drawable.background_end)
                else -> {}
            }
        }
    }
    private fun setupBottomSheet() {
        val behavior = BottomSheetBehavior.from(binding.activityContainer)

        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Making the sheet hideable lets a downward drag reach STATE_HIDDEN, and the callback
        // below turns that state into `finish`.
        behavior.isHideable = true
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    finish()
                }
            }
        })
    }

    private fun closeActivity() {
        finish()
    }

    override fun finish() {
        // Reports the install result to the listener before the activity closes.
        runBlocking {
            GoogleInstallActivity.installListener?.onInstallCompleted(isInstallCompleted)
        }
        // Passing 0 for both animations closes the screen without a transition.
        overridePendingTransition(0,0)
        super.finish()
    }


    override fun attachBaseContext(newBase: Context) {
        // This runs before `onCreate`, so the listener's locale applies only if `start` already
        // stored it; otherwise the current default locale is used.
        val locale = installListener?.locale ?: Locale.getDefault()

        // This changes the process-wide default locale as well as this context's configuration.
        Locale.setDefault(locale)
        val configuration = Configuration(newBase.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)

        val context = newBase.applicationContext.createConfigurationContext(configuration)
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // API 26 gets NOSENSOR, and every other level gets LOCKED; the orientation is set before
        // `super.onCreate`.
        val targetOrientation =
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
            } else {
                ActivityInfo.SCREEN_ORIENTATION_LOCKED
            }

        requestedOrientation = targetOrientation
        super.onCreate(savedInstanceState)
        binding = GoogleInstallBinding.inflate(layoutInflater)
        setContentView(binding.root)


        applyUiConfiguration()

        val container = binding.weldariaFooterLayout.weldariaFooterLayout
        // Adds bottom padding equal to the navigation bar height, which keeps the footer visible
        // once the window draws behind the system bars below.
        container.applyInsetter {
            type(navigationBars = true) {
                padding(bottom = true)
            }
        }
        binding.weldariaFooterLayout.footerTitle.text = getString(R.string.footer_title)
        binding.weldariaFooterLayout.footerSubtitle.text = getString(R.string.footer_subtitle)
        binding.weldariaFooterLayout.footerVersion.text = "2.1.73"
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController?.isAppearanceLightNavigationBars = true
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setupBottomSheet()
        // Routing back presses through `finish` makes sure the listener still receives the result.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(
                true
            ) {
                override fun handleOnBackPressed() {
                    closeActivity()
                }
            },
        )

        // The cast throws if the fragment in this container is not a `NavHostFragment`.
        val host = supportFragmentManager.findFragmentById(binding.navHostContainer.id) as NavHostFragment

        val navController = host.navController
        val navGraph = navController.navInflater.inflate(R.navigation.nav_graph)

        // The start destination is set in code before the graph is assigned, so it replaces
        // whatever start the graph resource declares.
        navGraph.setStartDestination(R.id.start_destination)
        navController.graph = navGraph
    }

    /**
     * Stores the value that `finish` will report, overwriting the initial value from `start`.
     */
    override fun markInstallCompleted(isCompleted: Boolean) {
        isInstallCompleted = isCompleted
    }

    override fun paymentPluginName(): String =
        installListener?.paymentPluginName ?: ""

}
