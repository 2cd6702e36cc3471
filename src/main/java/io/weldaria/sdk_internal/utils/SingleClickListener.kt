/*
 * Installs doClick as this view's click handler, running only on the first click.
 */
package io.weldaria.sdk_internal.utils

import android.view.View

internal fun View.setOnSingleClickListener(doClick: ((v: View) -> Unit)) = setOnClickListener(object : OnSingleClickListener() {
    override fun onOneClick(v: View) {
        doClick(v)
    }
})
