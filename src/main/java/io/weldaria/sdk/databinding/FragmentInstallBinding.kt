/*
 * Holds typed references to the views of the install fragment layout, including the nested state
 * and error bindings. Both inflate overloads inflate the layout without letting the inflater
 * attach it. The view is added to the parent only when attachToRoot is true, and bind then finds
 * each child by id.
 */
package io.weldaria.sdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import io.weldaria.sdk.R

class FragmentInstallBinding(
    val root: ConstraintLayout,
    val titleTv: TextView,
    val contentLayout: LinearLayout,
    val stateLayout: LayoutInstallStateBinding,
    val errorLayout: LayoutInstallErrorBinding,
    val errorGroup: Group,
    val actionBtn: Button,
    val cancelButtonBtn: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): FragmentInstallBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToRoot: Boolean): FragmentInstallBinding {
            // Passing false makes inflate return the layout's own root rather than the parent,
            // which bind needs for its ConstraintLayout cast.
            val view = inflater.inflate(R.layout.fragment_install, parent, false)
            // With a null parent, attachToRoot has no effect.
            if (attachToRoot) parent?.addView(view)
            return bind(view)
        }

        /**
         * The cast throws ClassCastException when the layout root is not a ConstraintLayout. A
         * lookup that returns null fails the constructor's non-null parameter checks.
         */
        fun bind(view: View): FragmentInstallBinding = FragmentInstallBinding(
            root = view as ConstraintLayout,
            titleTv = view.findViewById(R.id.titleTv),
            contentLayout = view.findViewById(R.id.contentLayout),
            stateLayout = LayoutInstallStateBinding.bind(view.findViewById(R.id.stateLayout)),
            errorLayout = LayoutInstallErrorBinding.bind(view.findViewById(R.id.errorLayout)),
            errorGroup = view.findViewById(R.id.errorGroup),
            actionBtn = view.findViewById(R.id.actionBtn),
            cancelButtonBtn = view.findViewById(R.id.cancelButtonBtn),
        )
    }
}
