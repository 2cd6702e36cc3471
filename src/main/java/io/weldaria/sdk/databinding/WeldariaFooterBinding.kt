/*
 * Typed references to the footer layout: the title, subtitle and version texts. inflate adds the
 * view to a parent only on request, and bind finds each text by id.
 */
package io.weldaria.sdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import io.weldaria.sdk.R

class WeldariaFooterBinding(
    val root: LinearLayout,
    val weldariaFooterLayout: LinearLayout,
    val footerTitle: TextView,
    val footerSubtitle: TextView,
    val footerVersion: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): WeldariaFooterBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): WeldariaFooterBinding {
            val view = inflater.inflate(R.layout.weldaria_footer, parent, false)
            if (attachToRoot) parent?.addView(view)
            return bind(view)
        }

        fun bind(view: View): WeldariaFooterBinding = WeldariaFooterBinding(
            root = view as LinearLayout,
            weldariaFooterLayout = view,
            footerTitle = view.findViewById(R.id.footerTitle),
            footerSubtitle = view.findViewById(R.id.footerSubtitle),
            footerVersion = view.findViewById(R.id.footerVersion),
        )
    }
}
