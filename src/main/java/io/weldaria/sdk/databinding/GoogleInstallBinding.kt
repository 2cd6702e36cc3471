/*
 * Typed view references for the google_install layout, including a nested footer binding. inflate
 * never lets the inflater attach the view and adds it to the parent only on request. bind then
 * finds each child by id.
 */
package io.weldaria.sdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentContainerView
import io.weldaria.sdk.R

class GoogleInstallBinding(
    val root: CoordinatorLayout,
    val activityContainer: LinearLayout,
    val contentLayout: LinearLayout?,
    val navHostContainer: FragmentContainerView,
    val weldariaFooterLayout: WeldariaFooterBinding,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): GoogleInstallBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): GoogleInstallBinding {
            val view = inflater.inflate(R.layout.google_install, parent, false)
            if (attachToRoot) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): GoogleInstallBinding = GoogleInstallBinding(
            root = view as CoordinatorLayout,
            activityContainer = view.findViewById(R.id.activityContainer),
            contentLayout = view.findViewById(R.id.contentLayout),
            navHostContainer = view.findViewById(R.id.navHostContainer),
            weldariaFooterLayout = WeldariaFooterBinding.bind(view.findViewById(R.id.weldariaFooterLayout)),
        )
    }
}
