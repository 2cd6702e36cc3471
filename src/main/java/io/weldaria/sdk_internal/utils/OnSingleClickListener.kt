/*
 * Runs onOneClick on the first click only, and enabled never turns true again, so later clicks are
 * ignored.
 */
package io.weldaria.sdk_internal.utils

import android.view.View

internal abstract class OnSingleClickListener : View.OnClickListener {
    private var enabled = true

    abstract fun onOneClick(v: View)

    override fun onClick(v: View) {
        if (enabled) {
            enabled = false
            onOneClick(v)
        }
    }
}
