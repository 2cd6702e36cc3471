/*
 * Typed references to the install progress panel: a version state text, a general progress bar,
 * and a download group with its own bar and percentage text. inflate adds the view to a parent
 * only on request, and bind finds each child by id.
 */
package io.weldaria.sdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import io.weldaria.sdk.R

class LayoutInstallStateBinding(
    val root: ConstraintLayout,
    val versionStateTv: TextView,
    val generalProgressBar: ProgressBar,
    val downloadGroup: Group,
    val downloadProgressBar: ProgressBar,
    val downloadProgressTv: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): LayoutInstallStateBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): LayoutInstallStateBinding {
            val view = inflater.inflate(R.layout.layout_install_state, parent, false)
            if (attachToRoot) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): LayoutInstallStateBinding = LayoutInstallStateBinding(
            root = view as ConstraintLayout,
            versionStateTv = view.findViewById(R.id.versionStateTv),
            generalProgressBar = view.findViewById(R.id.generalProgressBar),
            downloadGroup = view.findViewById(R.id.downloadGroup),
            downloadProgressBar = view.findViewById(R.id.downloadProgressBar),
            downloadProgressTv = view.findViewById(R.id.downloadProgressTv),
        )
    }
}
