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
import androidx.core.view.WindowCompat
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import databinding.GoogleInstallBinding
import dev.chrisbanes.insetter.applyInsetter
import io.weldaria.sdk.utils.enums.HorizontalUI
import io.weldaria.sdk.utils.enums.VerticalUI
import java.util.Locale
import kotlinx.coroutines.runBlocking
import listeners.InstallHost
import listeners.InstallListener
import ui.DensityUtils
import ui.UiConfiguration

class GoogleInstallActivity : AppCompatActivity(), InstallHost {


    companion object {
        /**
         * These are held statically because an Intent cannot carry them. start must run before the
         * activity is created, or the locale and UI fall back to defaults.
         */
        private  var installListener: InstallListener? = null
        private var isInstallCompleted = false
        private var uiConfiguration: UiConfiguration? = null

        fun start(context: Context, uiConfiguration: UiConfiguration, installListener: InstallListener) {
            GoogleInstallActivity.installListener = installListener
            // When install is not mandatory, the result starts as completed, so closing early
            // still reports true. A mandatory install reports false until markInstallCompleted
            // runs.
            isInstallCompleted = !installListener.isMustInstall()
            GoogleInstallActivity.uiConfiguration = uiConfiguration
            val intent = Intent(context, GoogleInstallActivity::class.java)
            // NEW_TASK allows starting from a non-activity context. CLEAR_TASK removes the
            // activities already in that task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
        }
    }
    private lateinit var binding: GoogleInstallBinding

    private fun applyUiConfiguration() {
        val density = DensityUtils.screenWidthDp(this)
        // Only screens at least 600dp wide get positioned content. A 411dp-wide phone keeps the
        // layout's own placement.
        if (density >= 600) {
            val horizontalUI = uiConfiguration?.horizontalUI() ?: HorizontalUI.DEFAULT
            val horizontalGravity = HorizontalUI.horizontalLayoutGravity(horizontalUI.id)

            val verticalUI = uiConfiguration?.verticalUI() ?: VerticalUI.DEFAULT
            val verticalGravity = VerticalUI.verticalLayoutGravity(verticalUI.id)

            binding.activityContainer.gravity = horizontalGravity or verticalGravity

            when (uiConfiguration?.verticalUI()?.id) {
                VerticalUI.TOP.id -> binding.contentLayout?.background = i.a_2.b(this, res.drawable.background_top)
                VerticalUI.BOTTOM.id -> binding.contentLayout?.background = i.a_2.b(this, res.drawable.background_bottom)
                else -> {}
            }

            // This runs after the vertical choice, so when both sides are set, the horizontal
            // background replaces the vertical one.
            when (uiConfiguration?.horizontalUI()?.id) {
                HorizontalUI.LEFT.id, HorizontalUI.START.id -> binding.contentLayout?.background = i.a_2.b(this, res.drawable.background_start)
                HorizontalUI.RIGHT.id, HorizontalUI.END.id -> binding.contentLayout?.background = i.a_2.b(this, res.drawable.background_end)
                else -> {}
            }
        }
    }
    private fun setupBottomSheet() {
        val behavior = BottomSheetBehavior.from(binding.activityContainer)

        behavior.D0(BottomSheetBehavior.STATE_EXPANDED)
        behavior.C0(true)
        behavior.W(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Swiping the sheet hidden closes the activity the same way back does.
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
        // Zero resource ids turn off the closing animation.
        overridePendingTransition(0,0)
        super.finish()
    }


    /**
     * This runs before onCreate, so the locale set through start is already in place. setDefault
     * changes the process-wide default locale, and the layout direction follows the locale.
     */
    override fun attachBaseContext(newBase: Context) {
        val locale = installListener?.locale ?: Locale.getDefault()

        Locale.setDefault(locale)
        val configuration = newBase.resources.configuration
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)

        val context = newBase.applicationContext.createConfigurationContext(configuration)
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Only API 26 requests NOSENSOR instead of LOCKED. The orientation is set before
        // super.onCreate.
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
        container.applyInsetter {
            type(navigationBars = true) {
                padding(bottom = true)
            }
        }
        binding.weldariaFooterLayout.footerTitle.text = getString(res.string.footer_title)
        binding.weldariaFooterLayout.footerSubtitle.text = getString(res.string.footer_subtitle)
        binding.weldariaFooterLayout.footerVersion.text = "2.1.73"
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.b(true)
        // The window draws edge-to-edge, so the footer's bottom padding takes the navigation bar
        // height.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setupBottomSheet()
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

        // The cast throws if the container holds no NavHostFragment.
        val host = supportFragmentManager.findFragmentById(binding.navHostContainer.id) as NavHostFragment

        val navController = host.navController
        var startDestination = res.navigation.nav_graph
        val navInflater = navController.navInflater
        val navGraph = navInflater.inflate(startDestination)

        // The start destination must be set before the graph is assigned, because assigning it
        // navigates to the start.
        navGraph.setStartDestination(res.id.start_destination)
        navController.graph = navGraph
    }

    override fun markInstallCompleted(isCompleted: Boolean) {
        isInstallCompleted = true
    }

    /**
     * With no listener, an empty name is returned.
     */
    override fun paymentPluginName(): String =
        installListener?.paymentPluginName ?: ""

}
