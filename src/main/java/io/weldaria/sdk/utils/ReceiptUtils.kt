/*
 * Serializes transaction and reconciliation receipts to JSON with the default kotlinx Json
 * instance. Also passes each receipt to its activity's linkToBitmap, which renders it to a bitmap
 * and delivers it through the BitmapListener.
 */
package io.weldaria.sdk.utils

import android.content.Context
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.receipt.reconcile.ReconcileReceiptActivity
import io.weldaria.sdk.receipt.transaction.TransactionReceiptActivity
import io.weldaria.sdk.utils.listeners.BitmapListener
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

fun TransactionReceipt.toJson(): String {
    return Json.encodeToString(this)
}

fun TransactionReceipt.toImage(context: Context, widthDp: Int?,fontSize:Int,listener: BitmapListener){
    // linkToBitmap takes fontSize last, after the listener, unlike this function's own parameter
    // order.
    TransactionReceiptActivity.linkToBitmap(
        context,
        this,
        widthDp,
        listener,
        fontSize
    )
}


fun ReconciliationReceipt.toImage(context: Context, widthDp: Int?,fontSize:Int ,listener: BitmapListener){
    ReconcileReceiptActivity.linkToBitmap(context, this, widthDp, listener, fontSize)
}


fun ReconciliationReceipt.toJson(): String {
    return Json.encodeToString(this)
}
