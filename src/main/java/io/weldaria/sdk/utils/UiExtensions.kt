package io.weldaria.sdk.utils

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * change TextView Color
 * @param context Context
 * @param colorRes ColorRes int
 */
fun TextView.textColor(context: Context,colorRes : Int ) {
    this.setTextColor(ContextCompat.getColor(context, colorRes))
}
/**
 * Get the width of the screen in dp unit
 * @return Float width of the screen
 */
fun Context.getWidthDp(): Float {
    val displayMetrics = resources.displayMetrics
    // Pixels divided by density gives dp, so 1080 px at density 2.625 is about 411 dp. The value
    // changes with orientation.
    return displayMetrics.widthPixels / displayMetrics.density
}
/**
 * This width is in dp, the same unit that getWidthDp returns.
 */
const val WIDE_SCREENS = 600f
/**
 * Set text and show or hide the TextView based on the availability of text data.
 *
 * @param text The text to be set to the TextView, or null if no text is available.
 */
fun TextView.setTextOrHide(text: String?) {
    // Whitespace-only text also hides the view, and GONE frees its layout space.
    if (text.isNullOrBlank()) {
        visibility = View.GONE
    } else {
        visibility = View.VISIBLE
        setText(text)
    }
}
