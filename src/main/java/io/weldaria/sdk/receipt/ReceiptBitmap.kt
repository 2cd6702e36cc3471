package io.weldaria.sdk.receipt

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import io.weldaria.sdk.utils.getWidthDp
import io.weldaria.sdk.utils.setFont

/**
 * Lays the receipt out at [widthDp] (the screen width when null) with the height its content
 * needs, scales its fonts to the level [fontSize] and draws it into a Bitmap of that size.
 */
internal fun ViewGroup.drawReceipt(widthDp: Int?, fontSize: Int): Bitmap {
    val widthPx = ((widthDp?.toFloat() ?: context.getWidthDp()) * resources.displayMetrics.density).toInt()
    fun measureAndLayout() {
        measure(
            View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        layout(0, 0, measuredWidth, measuredHeight)
    }
    // A list creates its rows only when laid out, so the fonts are scaled after a first layout
    // and the receipt is laid out again at the new sizes.
    measureAndLayout()
    setFont(fontSize)
    measureAndLayout()
    val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))
    return bitmap
}
