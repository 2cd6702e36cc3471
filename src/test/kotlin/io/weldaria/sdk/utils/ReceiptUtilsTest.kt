/*
 * Renders receipts built from PaymentPlugin's answers into bitmaps, then checks the bitmap size,
 * the texts laid out and how text is scaled. plugin() logs in, makes a purchase of 1500 and, when
 * asked, reconciles. It returns URL-decoded receipt JSON, which purchase() and reconciliation()
 * decode into models. draw() hands toImage a context whose inflater records the parent of every
 * view it inflates, so the test can recover the laid-out receipt tree and compare it with the
 * bitmap. The xxhdpi qualifier gives a density of 3, so every dp and sp figure becomes three times
 * as many pixels.
 */
package io.weldaria.sdk.utils

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.weldaria.sdk.R
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.listeners.BitmapListener
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.plugin.PaymentPlugin

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-xxhdpi")
class ReceiptUtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val density = app.resources.displayMetrics.density

    /** The plugin's answer to a purchase of 1500 and, when asked, to a reconcile after it. */
    private fun plugin(reconcile: Boolean): String {
        // Starts from an empty plugin, so the reconciliation covers only this purchase and gets id
        // "1" (reconciliations.size + 1), which shows as "Reconciliation No: 1".
        PaymentPlugin.reset()
        val session = PaymentPlugin.answer(Bundle().apply {
            putInt("requestCommand", 100)
            putString("jwt", "token")
        }).getString("loginSessionUuid")
        // Every request carries the purchase keys; reconcile reads none of them besides the
        // session, so a 105 request is unaffected by them.
        fun ask(command: Int) = PaymentPlugin.answer(Bundle().apply {
            putInt("requestCommand", command)
            putString("loginSessionUuid", session)
            putString("paymentType", "purchase")
            putLong("amount", 1500)
        }).getString("receiptJson")
        // The purchase is always made first, so a reconcile finds one open MADA transaction of
        // 1500 to total.
        val purchase = ask(104)
        // The plugin URL-encodes its JSON, so it must be decoded before parsing.
        return URLDecoder.decode(if (reconcile) ask(105) else purchase, "UTF-8")
    }

    /**
     * Command 104 answers with a list that holds the one new receipt.
     */
    private fun purchase() = Json.decodeFromString<List<TransactionReceipt>>(plugin(false)).single()
    private fun reconciliation() = Json.decodeFromString<ReconciliationReceipt>(plugin(true))

    /** Draws through a context whose inflater notes the view tree that the receipt is laid out in. */
    private fun draw(toImage: (Context, BitmapListener) -> Unit): Pair<Bitmap, ViewGroup> {
        val parents = mutableListOf<View>()
        val context = object : ContextWrapper(app) {
            val inflater = LayoutInflater.from(app).cloneInContext(this).apply {
                factory2 = object : LayoutInflater.Factory2 {
                    override fun onCreateView(parent: View?, name: String, c: Context, attrs: AttributeSet): View? {
                        // Returning null lets the normal inflater still create the view. The first
                        // non-null parent seen is the root of the first layout inflated, which
                        // draw() takes as the receipt tree.
                        parent?.let(parents::add)
                        return null
                    }

                    override fun onCreateView(name: String, c: Context, attrs: AttributeSet): View? = null
                }
            }

            // Only the inflater service is swapped, so inflation that goes through this context's
            // system service uses the recording inflater.
            override fun getSystemService(name: String): Any? =
                if (name == LAYOUT_INFLATER_SERVICE) inflater else super.getSystemService(name)
        }
        var drawn: Bitmap? = null
        // drawn is read right after toImage returns, with no looper idle, so the listener must be
        // called before toImage returns.
        toImage(context, object : BitmapListener {
            override fun onBitmapReady(bitmap: Bitmap) {
                drawn = bitmap
            }
        })
        val root = parents.first() as ViewGroup
        // The image is the receipt's tree as laid out, drawn into it (Robolectric's legacy graphics
        // paint no pixels but note each background drawn in the bitmap's description).
        assertEquals(root.width to root.height, drawn!!.width to drawn!!.height)
        assertTrue(root.height > 0 && "background" in shadowOf(drawn).description)
        return drawn!! to root
    }

    /**
     * Walks depth-first. A view that is not VISIBLE drops its whole subtree, and any TextView
     * subclass, buttons included, counts as text.
     */
    private fun View.texts(): List<String> = when {
        visibility != View.VISIBLE -> emptyList()
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun transactionReceiptIsDrawnAtTheAskedWidthWithItsTexts() {
        val receipt = purchase()
        val (bitmap, root) = draw { context, listener -> receipt.toImage(context, 300, 5, listener) }
        // 300 dp at density 3 gives a bitmap 900 px wide.
        assertEquals((300 * density).toInt(), bitmap.width)
        val texts = root.texts()
        // TID 10000001 is the plugin's fallback when the login bundle has no tid. 000001 is
        // sequence 1 padded to six digits.
        for (text in listOf("Weldaria Test Shop", "1500 SAR", "APPROVED", "TID: 10000001", "Approval code: 000001", "Thank you"))
            assertTrue(text, text in texts)
        // Level 5 scales the 18sp amount by 1.2, once.
        val amount = root.findViewById<TextView>(R.id.amount)
        // 18 * 3 * 1.2 = 64.8 px; scaling a second time would give about 77.8 px.
        assertEquals(18 * density * 1.2f, amount.textSize, 0.01f)
    }

    @Test
    fun reconciliationReceiptListsEachSchemeAtTheScreenWidth() {
        val receipt = reconciliation()
        // A null width falls back to the screen width: 400 dp * 3 = 1200 px.
        val (bitmap, root) = draw { context, listener -> receipt.toImage(context, null, 10, listener) }
        assertEquals((400 * density).toInt(), bitmap.width)
        assertTrue("Reconciliation No: 1" in root.texts())
        val schemes = root.findViewById<RecyclerView>(R.id.schemes_list)
        // RecyclerView counts only laid-out children, so this requires both scheme rows, MADA then
        // VISA in the plugin's order, to be laid out.
        assertEquals(2, schemes.childCount)
        // MADA holds the purchase: its figures; VISA has no POS count: the no-data row.
        assertEquals(listOf("mada", "مدى", "POS", "Host", "Debit", "1", "1500", "Credit", "0", "0", "Total", "1", "1500"),
            schemes.getChildAt(0).texts())
        assertEquals(listOf("Visa", "فيزا", "No data"), schemes.getChildAt(1).texts())
        // The rows are scaled as the rest of the receipt, once: level 10 is 1.45 times 14sp.
        val name = schemes.getChildAt(1).findViewById<TextView>(R.id.scheme_text_en)
        // 14 * 3 * 1.45 = 60.9 px.
        assertEquals(14 * density * 1.45f, name.textSize, 0.01f)
    }

    @Test
    fun receiptsDecodeBackFromTheirJson() {
        val purchase = purchase()
        // Serialising with toJson and decoding again must give a model equal to the one decoded
        // from the plugin's JSON.
        assertEquals(purchase, Json.decodeFromString<TransactionReceipt>(purchase.toJson()))
        val reconciliation = reconciliation()
        assertEquals(reconciliation, Json.decodeFromString<ReconciliationReceipt>(reconciliation.toJson()))
    }
}
