/*
 * Runs the payment plugin install as one screen whose views are redrawn for each InstallState.
 * startInstallation builds a listener that turns install callbacks and failure types into states,
 * reads the package name from the host activity, and shows the Start state, whose button calls the
 * manager. handleUi redraws on the lifecycle scope, and each branch begins from resetViews.
 * onAttach must set the host, and onViewCreated must create the manager, before startInstallation
 * runs; onDestroyView clears the host and resets the manager.
 */
package io.weldaria.sdk.install

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.weldaria.sdk.R
import io.weldaria.sdk.utils.enums.InstallationFailure
import kotlinx.coroutines.launch
import io.weldaria.sdk.databinding.FragmentInstallBinding
import io.weldaria.sdk.utils.listeners.InstallHost
import io.weldaria.sdk.utils.listeners.InstallListener2
import io.weldaria.sdk.data.models.InstallErrorCode
import io.weldaria.sdk_internal.utils.setOnSingleClickListener

/**
 * A [Fragment] to install the payment plugin using [GoogleInstallManager].
 *
 * Provides the following:
 * - "Install" button.
 * - Progress indication while downloading and installing.
 * - Error details in case of failure, with a "Retry" button.
 * - "Cancel" and "Done" buttons.
 *
 * Notifies the parent activity of completion via the [InstallHost] interface.
 */
class  GoogleInstallFragment : Fragment(R.layout.fragment_install) {
    /** Installs the payment plugin through the store. */
    private lateinit var installManager: GoogleInstallManager

    /** Binding for the installation fragment. */
    private var binding: FragmentInstallBinding? = null

    /** [Context] (enclosing [Activity]) that implements [InstallHost]. */
    private var hostCallback: InstallHost? = null

    /**
     * checkNotNull throws IllegalStateException while binding is null, which it is until
     * onCreateView has run.
     */
    private val requireBinding get() = checkNotNull(binding)

    /**
     * Update the UI with the given state.
     */
    @SuppressLint("SetTextI18n")
    private fun handleUi(state: InstallState) { lifecycleScope.launch {
        // Work goes onto lifecycleScope, which defaults to the main dispatcher and is cancelled
        // with the fragment. This lets listener callbacks call handleUi from outside the view
        // code.
        when (state) {
            InstallState.Installing -> {
                // Every drawn branch calls resetViews first, so views left over from the previous
                // state are hidden before the new ones show.
                resetViews()
                requireBinding.stateLayout.generalProgressBar.visibility = View.VISIBLE

            }

            InstallState.Completed -> {
                // The host is told about success before the screen is redrawn.
                hostCallback?.markInstallCompleted(true)
                resetViews()
                requireBinding.titleTv.text = getString(R.string.completed)
                requireBinding.actionBtn.visibility = View.VISIBLE
                requireBinding.actionBtn.text = getString(R.string.done)
                // setOnClickListener replaces any earlier listener, so what actionBtn does depends
                // on the last state shown.
                requireBinding.actionBtn.setOnClickListener { onDoneClicked() }
            }

            is InstallState.Failed -> {
                resetViews()
                requireBinding.titleTv.text = getString(R.string.failed)
                requireBinding.actionBtn.visibility = View.VISIBLE
                requireBinding.actionBtn.text = getString(R.string.retry)
                requireBinding.actionBtn.setOnClickListener { onRetryClicked() }
                // These views are hidden after resetViews made them visible, so only the error
                // group shows in this state.
                requireBinding.contentLayout.visibility = View.GONE
                requireBinding.stateLayout.root.visibility = View.GONE
                requireBinding.errorLayout.errorTv.text = state.serverErrorMessage.error.english
                requireBinding.errorLayout.sourceTv.text = state.serverErrorMessage.source.english
                requireBinding.errorLayout.codeTv.text = state.serverErrorMessage.code.toString()
                requireBinding.errorLayout.solutionTv.text = state.serverErrorMessage.solution.english
                // The card colour is parsed from the colour string carried by the error's source.
                requireBinding.errorLayout.sourceCard.setCardBackgroundColor(Color.parseColor(state.serverErrorMessage.source.color))
                requireBinding.errorGroup.visibility = View.VISIBLE
            }

            is InstallState.Downloading -> {
                resetViews()
                requireBinding.titleTv.text = getString(R.string.downloading)
                requireBinding.stateLayout.downloadGroup.visibility = View.VISIBLE
                // With progress 40, the bar shows 40 and the label reads "% 40".
                requireBinding.stateLayout.downloadProgressBar.progress = state.progress
                requireBinding.stateLayout.downloadProgressTv.text = "% ${state.progress}"
                requireBinding.cancelButtonBtn.visibility = View.VISIBLE
                // INVISIBLE keeps the button's space in the layout, where GONE would remove it.
                requireBinding.actionBtn.visibility = View.INVISIBLE
                requireBinding.cancelButtonBtn.text = getString(R.string.cancel)
                requireBinding.cancelButtonBtn.setOnClickListener { onCancelClicked() }
            }

            is InstallState.Start -> {
                resetViews()
                requireBinding.titleTv.text = getString(R.string.install)
                requireBinding.stateLayout.versionStateTv.visibility = View.VISIBLE
                requireBinding.actionBtn.visibility = View.VISIBLE
                requireBinding.actionBtn.text = getString(R.string.install)
                // The Start state carries the install call as a lambda, so nothing is installed
                // until this button is tapped.
                requireBinding.actionBtn.setOnSingleClickListener { state.startInstallationAction() }
            }

            // Ideal leaves the views exactly as they are.
            InstallState.Ideal -> {}
        }
    } }

    /** Set un-needed views to their "hidden" state. */
    private fun resetViews() {
        requireBinding.titleTv.text = ""
        requireBinding.actionBtn.visibility = View.GONE
        requireBinding.cancelButtonBtn.visibility = View.INVISIBLE
        // The version text stays visible only if it already holds non-blank text.
        requireBinding.stateLayout.versionStateTv.visibility =
            if (requireBinding.stateLayout.versionStateTv.text.isNotBlank()) View.VISIBLE else View.GONE
        requireBinding.stateLayout.downloadGroup.visibility = View.GONE
        requireBinding.stateLayout.generalProgressBar.visibility = View.GONE
        requireBinding.contentLayout.visibility = View.VISIBLE
        requireBinding.stateLayout.root.visibility = View.VISIBLE
        requireBinding.errorGroup.visibility = View.GONE
    }

    /** 'cancel' button handler. */
    private fun onCancelClicked() {
        // reset unregisters the receiver and drops the listener, so a later install broadcast does
        // not reach this closing screen.
        installManager.reset()
        requireActivity().finish()
    }

    /** 'done' button handler. */
    private fun onDoneClicked() {
        requireActivity().finish()
    }


    /** 'retry' button handler. */
    private fun onRetryClicked() {
        // Retry reruns startInstallation, which reads the package name again and shows Start
        // again, so the user must tap Install once more.
        startInstallation()
    }


    /** Start processing the installation of the SDK */
    private fun startInstallation() {
        // Each callback maps to a single state: started to Installing, completed to Completed, and
        // each failure type to Failed with a matching error code.
        val listener = object : InstallListener2 {
            override fun onInstallStarted() {
                handleUi(InstallState.Installing)
            }

            override fun onInstallFailed(installationError: InstallationFailure) {
                when (installationError) {
                    is InstallationFailure.AlreadyInstalled -> handleUi(InstallState.Failed(InstallErrorCode.SDK_ALREADY_INSTALLED.toError()))
                    is InstallationFailure.DownloadedFileNotFound -> handleUi(
                        InstallState.Failed(
                            InstallErrorCode.SDK_DOWNLOAD_FILE_NOT_FOUND.toError()
                        )
                    )
                    is InstallationFailure.InstallFailed -> handleUi(InstallState.Failed(InstallErrorCode.SDK_INSTALL_FAILED.toError()))
                    is InstallationFailure.NetworkError -> handleUi(InstallState.Failed(InstallErrorCode.NETWORK_ERROR.toError()))
                    is InstallationFailure.UnsupportedSdkVersion -> handleUi(
                        InstallState.Failed(InstallErrorCode.SDK_UNSUPPORTED_ANDROID_SDK_VERSION.toError())
                    )
                }
            }

            override fun onInstallCompleted() {
                /** Update status. */
                handleUi(InstallState.Completed)
            }

        }
        // With no host, the screen shows an UNEXPECTED_ERROR failure and the method stops;
        // handleUi returns Unit, so it can be returned.
        val packageName =
            hostCallback?.paymentPluginName() ?: return handleUi(InstallState.Failed(InstallErrorCode.UNEXPECTED_ERROR.toError()))
        // A blank name, for example "  ", fails the same way as a missing host.
        if (packageName.isBlank()) return handleUi(InstallState.Failed(InstallErrorCode.UNEXPECTED_ERROR.toError()))
        handleUi(
            InstallState.Start({ ->
                installManager.install(
                    context = requireContext(),
                    paymentPlugin = packageName,
                    listener = listener
                )
            })
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The manager must exist before startInstallation, because the Start action and
        // onDestroyView both use this lateinit field.
        installManager = GoogleInstallManager(requireActivity())
        startInstallation()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement InstallHost makes attaching throw, so the fragment cannot
        // run without one.
        hostCallback = context as? InstallHost ?: throw Throwable(
            "${context} must implement ${InstallHost::class.java.name}"
        )
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Because onCreateView is overridden, the layout comes from the binding rather than the
        // constructor argument; attachToParent is false because the fragment manager adds the
        // view.
        binding = FragmentInstallBinding.inflate(inflater, container, false)
        return requireBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The host is cleared and the receiver unregistered, so callbacks that arrive after the
        // view is gone do not report to the activity.
        hostCallback = null
        installManager.reset()
    }
}
