/*
 * Stand-in of the payment plugin app (io.weldaria.weldaria and its siblings), which cannot be had
 * here. It answers the requests that CommunicationActivity hands its screen, with the keys that
 * app/weldaria/logic/ResultHandling.kt reads, computed from each request and from what it has done
 * while it runs; its "pluginService" answers cancel requests.
 */
package stubs.plugin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import io.weldaria.sdk.data.models.LabelField
import io.weldaria.sdk.data.models.LocalizationField
import io.weldaria.sdk.data.models.Merchant
import io.weldaria.sdk.data.models.NameField
import io.weldaria.sdk.data.models.ReconciliationList
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.ReconciliationSchemes
import io.weldaria.sdk.data.models.Session
import io.weldaria.sdk.data.models.TransactionBanner
import io.weldaria.sdk.data.models.TransactionBannerList
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.TransactionType
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A card as the plugin's reader sees it. */
data class Card(val scheme: String, val english: String, val arabic: String, val pan: String)

object PaymentPlugin {
    const val PACKAGE = "io.weldaria.weldaria"
    val MADA = Card("MADA", "mada", "مدى", "446404******1234")
    val VISA = Card("VISA", "Visa", "فيزا", "411111******1111")
    private val schemes = listOf(MADA, VISA)

    /** The card that the next payment reads. */
    var card = MADA

    /** Health-check failures (HealthCheckTypes ids) that the plugin finds on this device. */
    var health = intArrayOf()

    /** Every request the plugin's screen received, oldest first. */
    val requests = mutableListOf<Bundle>()

    /** Login requests by the session each one issued. */
    val sessions = mutableMapOf<String, Bundle>()

    private class Transaction(
        val uuid: String,
        val localId: String?,
        val type: TransactionType,
        val amount: Long,
        val reference: String?,
        val card: Card,
        val tid: String,
        val time: Long,
        val sequence: Int,
        var reversed: Boolean = false,
        var refunded: Boolean = false,
        var reconciled: Boolean = false
    )

    private val transactions = mutableListOf<Transaction>()
    private val reconciliations = mutableListOf<ReconciliationReceipt>()

    /** Forgets all sessions, transactions and reconciliations, as after a fresh install. */
    fun reset() {
        card = MADA
        health = intArrayOf()
        requests.clear()
        sessions.clear()
        transactions.clear()
        reconciliations.clear()
    }

    /** Installs the plugin's package, its screen and its service on the Robolectric device. */
    fun install(context: Context, packageName: String = PACKAGE) {
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = ApplicationInfo().also { info -> info.packageName = packageName }
        })
        val screen = ComponentName(packageName, PluginActivity::class.java.name)
        packageManager.addActivityIfNotPresent(screen)
        packageManager.addIntentFilterForActivity(screen, IntentFilter("$packageName.PAYMENT").also {
            it.addCategory(Intent.CATEGORY_DEFAULT)
        })
        val service = Robolectric.setupService(PluginService::class.java)
        shadowOf(context.applicationContext as android.app.Application).setComponentNameAndServiceForBindServiceForIntent(
            Intent("pluginService").setPackage(packageName),
            ComponentName(packageName, PluginService::class.java.name),
            service.onBind(null)
        )
        // As on Android, unbinding from the service reports no disconnection.
        shadowOf(context.applicationContext as android.app.Application).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    fun answer(request: Bundle): Bundle {
        requests.add(request)
        val answer = Bundle()
        val session = request.getString("loginSessionUuid")
        val tid = sessions[session]?.getString("tid") ?: "10000001"
        if (health.isNotEmpty()) {
            answer.putIntArray("healthCheckErrors", health)
            return answer
        }
        when (request.getInt("requestCommand")) {
            100 -> login(request, answer)
            101 -> if (sessions.remove(session) != null) answer.putBoolean("isLoggedOutSucceed", true)
                   else answer.putBoolean("notLoggedIn", true)
            else -> if (session !in sessions) answer.putBoolean("notAuth", true) else when (request.getInt("requestCommand")) {
                104 -> if (request.getString("paymentType") == "refund") refund(request, tid, answer)
                       else purchase(request, tid, answer)
                105 -> reconcile(request, tid, answer)
                106 -> reverse(request, answer)
                107 -> {
                    answer.putString("status", "closed")
                    answer.putString("receiptJson", encode(Session(request.getString("sessionId") ?: "", "closed")))
                }
                108 -> reconciliations.find { it.uuid == request.getString("reconciliationUuid") }
                    ?.let { answer.putBoolean("isSucceed", true); answer.putString("receiptJson", encode(it)) }
                    ?: answer.putString("serverMessage", "Reconciliation not found")
                109 -> {
                    val found = reconciliations.filter { inRange(request, toMillis(it.date, it.time)) }
                    answer.putBoolean("isSucceed", true)
                    answer.putString("reconciliationPageResultJson", encode(ReconciliationList(found.size, page(request, found))))
                }
                110 -> {
                    val found = transactions.filter { inRange(request, it.time) }
                    answer.putBoolean("isSucceed", true)
                    answer.putString("transactionPageResultJson", encode(TransactionBannerList(found.size, page(request, found).map(::banner))))
                }
                111 -> transactions.find { it.uuid == request.getString("transactionUuid") }
                    ?.let { answer.putBoolean("isSucceed", true); answer.putString("receiptJson", encode(listOf(receipt(it)))) }
                    ?: answer.putString("serverMessage", "Transaction not found")
                else -> answer.putString("serverMessage", "Unknown request")
            }
        }
        return answer
    }

    /** Cancels what the request asks; a cancel with reverse reverses the newest approved purchase. */
    fun cancel(request: Bundle): Bundle {
        val withReverse = request.getBoolean("cancelTransactionWithReverse")
        val reversible = transactions.lastOrNull { it.type == TransactionType.PURCHASE && !it.reversed }
        if (withReverse) reversible?.reversed = true
        return Bundle().also {
            it.putBoolean("cancelStatus", request.getBoolean("cancelTransaction"))
            it.putBoolean("cancelWithReverseStatus", withReverse && reversible != null)
        }
    }

    private fun login(request: Bundle, answer: Bundle) {
        val credentials = listOf("jwt", "email", "mobile", "userEnter", "DeviceConnect")
        if (credentials.none { !request.getString(it).isNullOrBlank() }) {
            answer.putString("serverMessage", "No credentials")
            return
        }
        val session = UUID.randomUUID().toString()
        sessions[session] = request
        answer.putBoolean("isLoginSucceed", true)
        answer.putString("loginSessionUuid", session)
    }

    private fun purchase(request: Bundle, tid: String, answer: Bundle) {
        val localId = request.getString("localTransactionId")
        val earlier = transactions.find { localId != null && it.localId == localId }
        if (earlier != null) {
            answer.putBoolean("isSucceed", true)
            answer.putBoolean("isNewTransaction", false)
            answer.putString("receiptJson", encode(listOf(receipt(earlier))))
            return
        }
        val amount = request.getLong("amount")
        if (amount <= 0) {
            answer.putBoolean("invalidArgs", true)
            return
        }
        val purchase = record(localId, TransactionType.PURCHASE, amount, request.getString("customerReferenceNumber"), card, tid)
        answer.putBoolean("isSucceed", true)
        answer.putBoolean("isNewTransaction", true)
        answer.putString("receiptJson", encode(listOf(receipt(purchase))))
    }

    private fun refund(request: Bundle, tid: String, answer: Bundle) {
        val amount = request.getLong("amount")
        val origin = transactions.find {
            it.uuid == request.getString("transactionUuid") && it.type == TransactionType.PURCHASE && !it.reversed
        }
        when {
            amount <= 0 -> answer.putBoolean("invalidArgs", true)
            origin == null -> answer.putString("serverMessage", "No approved purchase with this uuid")
            amount > origin.amount -> answer.putString("serverMessage", "Refund is larger than the purchase")
            else -> {
                origin.refunded = true
                val refund = record(request.getString("localTransactionId"), TransactionType.REFUND, amount,
                    request.getString("customerReferenceNumber"), origin.card, tid)
                answer.putBoolean("isSucceed", true)
                answer.putString("receiptJson", encode(listOf(receipt(refund))))
            }
        }
    }

    private fun reverse(request: Bundle, answer: Bundle) {
        val origin = transactions.find { it.uuid == request.getString("transactionUuid") }
        when {
            origin == null -> answer.putString("serverMessage", "Transaction not found")
            origin.reversed -> answer.putString("serverMessage", "Transaction already reversed")
            else -> {
                origin.reversed = true
                answer.putBoolean("isSucceed", true)
                answer.putString("receiptJson", encode(listOf(receipt(origin))))
            }
        }
    }

    private fun reconcile(request: Bundle, tid: String, answer: Bundle) {
        val open = transactions.filter { !it.reconciled && !it.reversed }
        open.forEach { it.reconciled = true }
        val now = LocalDateTime.now()
        fun totals(list: List<Transaction>) = ReconciliationSchemes.Totals(list.size, list.sumOf { it.amount }.toString())
        val receipt = ReconciliationReceipt(
            id = (reconciliations.size + 1).toString(),
            uuid = request.getString("reconcileUuid") ?: UUID.randomUUID().toString(),
            merchant = merchant,
            tid = tid,
            date = now.toLocalDate().toString(),
            time = now.toLocalTime().withNano(0).toString(),
            schemes = schemes.map { scheme ->
                val ofScheme = open.filter { it.card == scheme }
                val figures = ReconciliationSchemes.Figures(
                    debit = totals(ofScheme.filter { it.type == TransactionType.PURCHASE }),
                    credit = totals(ofScheme.filter { it.type == TransactionType.REFUND }),
                    total = totals(ofScheme)
                )
                ReconciliationSchemes(LabelField(text(scheme.english, scheme.arabic), scheme.scheme), figures, figures)
            }
        )
        reconciliations.add(receipt)
        answer.putBoolean("isSucceed", true)
        answer.putString("receiptJson", encode(receipt))
    }

    private fun record(localId: String?, type: TransactionType, amount: Long, reference: String?, card: Card, tid: String) =
        Transaction(UUID.randomUUID().toString(), localId, type, amount, reference, card, tid,
            System.currentTimeMillis(), transactions.size + 1).also { transactions.add(it) }

    /** Pages count from 1. */
    private fun <T> page(request: Bundle, list: List<T>): List<T> {
        val size = request.getInt("pageSize")
        return list.drop((request.getInt("page") - 1).coerceAtLeast(0) * size).take(size)
    }

    private fun inRange(request: Bundle, time: Long): Boolean {
        val start = request.getString("startDate")?.toLongOrNull()
        val end = request.getString("endDate")?.toLongOrNull()
        return (start == null || time >= start) && (end == null || time <= end)
    }

    private fun toMillis(date: String, time: String) =
        LocalDateTime.parse("${date}T$time").atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private val merchant = Merchant("1", text("Weldaria Test Shop", "متجر الاختبار"), text("Riyadh", "الرياض"), "5999")

    private fun text(english: String, arabic: String = english) = LocalizationField(arabic, english)

    private fun banner(t: Transaction): TransactionBanner {
        val at = LocalDateTime.ofInstant(Instant.ofEpochMilli(t.time), ZoneId.systemDefault())
        return TransactionBanner(t.uuid, t.card.scheme, t.card.pan, t.amount.toString(), text("SAR", "ريال"), t.type,
            true, t.reversed, at.toLocalDate().toString(), at.toLocalTime().withNano(0).toString(), t.reference)
    }

    private fun receipt(t: Transaction): TransactionReceipt {
        val at = LocalDateTime.ofInstant(Instant.ofEpochMilli(t.time), ZoneId.systemDefault())
        val date = at.toLocalDate().toString()
        val time = at.toLocalTime().withNano(0).toString()
        val sequence = "%06d".format(t.sequence)
        return TransactionReceipt(
            receipt_id = t.sequence.toString(),
            transaction_uuid = t.uuid,
            merchant = merchant,
            start_date = date,
            start_time = time,
            card_scheme_sponsor = t.card.english,
            tid = t.tid,
            system_trace_audit_number = sequence,
            pos_software_version_number = "1.0.0",
            retrieval_reference_number = "000000$sequence",
            card_scheme = NameField(text(t.card.english, t.card.arabic), t.card.scheme),
            transaction_type = NameField(text(t.type.name.lowercase()), t.type.name),
            pan = t.card.pan,
            card_expiration = "12/30",
            amount_authorized = LabelField(text("Amount", "المبلغ"), t.amount.toString()),
            amount_other = LabelField(text("Other amount", "مبلغ آخر"), "0"),
            currency = text("SAR", "ريال"),
            status_message = text(if (t.reversed) "REVERSED" else "APPROVED", if (t.reversed) "معكوسة" else "مقبولة"),
            is_approved = true,
            is_refunded = t.refunded,
            is_reversed = t.reversed,
            approval_code = LabelField(text("Approval code", "رمز الموافقة"), sequence),
            verification_method = text("No verification required", "لا يتطلب التحقق"),
            end_date = date,
            end_time = time,
            receipt_line_one = text("Card holder copy", "نسخة العميل"),
            receipt_line_two = text(t.type.name.lowercase()),
            thanks_message = text("Thank you", "شكرا لكم"),
            save_receipt_message = text("Please keep this receipt", "يرجى الاحتفاظ بالإيصال"),
            entry_mode = "contactless",
            action_code = "000",
            application_identifier = "A0000002281010",
            terminal_verification_result = "0000000000",
            transaction_state_information = "0000",
            cardholader_verfication_result = "000000",
            cryptogram_information_data = "80",
            application_cryptogram = t.uuid.replace("-", "").take(16).uppercase(),
            kernel_id = "02",
            payment_account_reference = null,
            pan_suffix = t.card.pan.takeLast(4),
            qr_code = t.uuid,
            customer_reference_number = t.reference
        )
    }

    private inline fun <reified T> encode(value: T): String =
        URLEncoder.encode(Json.encodeToString(value), Charsets.UTF_8.name())
}
