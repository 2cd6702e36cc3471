/*
 * Typed references to the install error panel: the error text, a card holding the source text, the
 * code and the solution. inflate never lets the inflater attach the view and adds it to a parent
 * only on request. bind then finds each child by id.
 */
package io.weldaria.sdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import io.weldaria.sdk.R

class LayoutInstallErrorBinding(
    val root: LinearLayout,
    val errorTv: TextView,
    val sourceCard: CardView,
    val sourceTv: TextView,
    val codeTv: TextView,
    val solutionTv: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): LayoutInstallErrorBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): LayoutInstallErrorBinding {
            val view = inflater.inflate(R.layout.layout_install_error, parent, false)
            if (attachToRoot) parent?.addView(view)
            return bind(view)
        }

        /**
         * The cast fails with ClassCastException unless the layout root is a LinearLayout.
         */
        fun bind(view: View): LayoutInstallErrorBinding = LayoutInstallErrorBinding(
            root = view as LinearLayout,
            errorTv = view.findViewById(R.id.errorTv),
            sourceCard = view.findViewById(R.id.sourceCard),
            sourceTv = view.findViewById(R.id.sourceTv),
            codeTv = view.findViewById(R.id.codeTv),
            solutionTv = view.findViewById(R.id.solutionTv),
        )
    }
}
