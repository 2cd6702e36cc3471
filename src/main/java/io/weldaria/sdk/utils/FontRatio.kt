/*
 * Scales text and images in a view tree by an integer level. setFont walks a ViewGroup
 * recursively, resizing each TextView from its current pixel size and setting each ImageView
 * height from a fixed base. Text scales from its current size, so running setFont twice compounds
 * it: level 3 twice gives 1.10 × 1.10 = 1.21. Image height starts from the same base each time, so
 * it does not compound.
 */
package io.weldaria.sdk.utils

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

/**
 * For example, 30 px at a scaled density of 1.5 gives 20 sp.
 */
fun Context.pixelsToSp(px: Float): Float{
    return px / resources.displayMetrics.scaledDensity
}

fun ImageView.scaleImage(level: Int){
    fun calculateMultiplier(level: Int): Float {
        // Level 1 gives 1.0 and level 5 gives 1.2, so the height is 23 × 1.2 = 27.6, truncated to
        // 27 px. Level 0 gives 0.95.
        return 1f + (level - 1 ) * 0.05f
    }

    val size = 23f
    val multiplier        = calculateMultiplier(level)
    val levelSize         = size * multiplier
    // layoutParams must already exist, as it does once the view is in a parent.
    this.layoutParams.height = levelSize.toInt()
    this.setLayoutParams(layoutParams)
}

fun TextView.setCustomFontSize (level: Int, fontSize: Float) {
    // Levels 0 and 1 keep the size, and each level above adds 5%: 20 px at level 4 becomes 23 px.
    when (level) {
        0 ->
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
        1 ->
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
        2 ->
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 1.05f)
        3 ->
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 1.10f)
        4 ->
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 1.15f)
        5 ->
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 1.20f)
        6 ->
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 1.25f)
        7 ->
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 1.30f)
        8 ->
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 1.35f)
        9 ->
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 1.40f)
        10 ->
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 1.45f)
        else -> {
            // This overload treats the value as sp, so the pixel size is scaled again by the
            // display's scaled density.
            setTextSize(fontSize)
        }
    }
}

fun ViewGroup.setFont(level: Int){
    for (i in 0 until childCount) {
        val childView = getChildAt(i)

        if (childView is TextView) {
            childView.setCustomFontSize(
                level = level,
                fontSize = childView.textSize
            )
            // Turns off anti-aliasing on every TextView reached, whatever the level.
            childView.paint.isAntiAlias = false
        }else if (childView is ImageView){
            childView.scaleImage(level)
        }else if (childView is ViewGroup) {
            childView.setFont(level)

        }

    }
}
