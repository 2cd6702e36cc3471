package io.weldaria.sdk.utils

/***
 * Arabic and English prompt text shown to ask the customer to tap a card or device
 */
data class PaymentText (
    val paymentTextAr:String = "مرر البطاقة / الجهاز من الخلف",
    val paymentTextEn: String = "Tap Card / Device On Back",

)
