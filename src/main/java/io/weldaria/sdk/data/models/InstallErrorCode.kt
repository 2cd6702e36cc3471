/*
 * Lists the install screen's error cases. Each case carries a numeric code, English and Arabic
 * texts for the error, its source and the suggested fix, and a hex colour string. toError turns a
 * case into a ServerErrorMessage by wrapping each text pair in a MessageErrorSource.
 */
package io.weldaria.sdk.data.models

/**
 * Errors of the plugin install screen. The source colour is the background of the source label,
 * so it is dark enough for white text.
 */
enum class InstallErrorCode(
    private val code: Int,
    private val errorEnglish: String,
    private val errorArabic: String,
    private val sourceEnglish: String,
    private val sourceArabic: String,
    private val sourceColor: String,
    private val solutionEnglish: String,
    private val solutionArabic: String,
) {
    /**
     * Cases 1001 to 1005 run in order; UNEXPECTED_ERROR stands apart at 1099.
     */
    SDK_ALREADY_INSTALLED(
        1001,
        "The payment app is already installed", "تطبيق الدفع مثبت مسبقًا",
        "Device", "الجهاز", "#1565C0",
        "Close this screen and try again", "أغلق هذه الشاشة وحاول مرة أخرى"
    ),
    SDK_DOWNLOAD_FILE_NOT_FOUND(
        1002,
        "The downloaded file was not found", "لم يتم العثور على الملف الذي تم تنزيله",
        "Device", "الجهاز", "#1565C0",
        "Download the payment app again", "قم بتنزيل تطبيق الدفع مرة أخرى"
    ),
    SDK_INSTALL_FAILED(
        1003,
        "Installation failed", "فشل التثبيت",
        "App store", "متجر التطبيقات", "#6A1B9A",
        "Make sure an app store is available on this device and try again",
        "تأكد من توفر متجر تطبيقات على هذا الجهاز وحاول مرة أخرى"
    ),
    NETWORK_ERROR(
        1004,
        "Network error", "خطأ في الشبكة",
        "Network", "الشبكة", "#BF360C",
        "Check the internet connection and try again", "تحقق من الاتصال بالإنترنت وحاول مرة أخرى"
    ),
    SDK_UNSUPPORTED_ANDROID_SDK_VERSION(
        1005,
        "This Android version is not supported", "إصدار أندرويد هذا غير مدعوم",
        "Device", "الجهاز", "#1565C0",
        "Use a device with a newer Android version", "استخدم جهازًا بإصدار أحدث من أندرويد"
    ),
    UNEXPECTED_ERROR(
        1099,
        "Unexpected error", "خطأ غير متوقع",
        "SDK", "حزمة التطوير", "#C62828",
        "Try again; if the problem continues, contact support",
        "حاول مرة أخرى، وإذا استمرت المشكلة تواصل مع الدعم"
    );

    /**
     * MessageErrorSource takes the Arabic text first, then the English, then the colour, and all
     * three parts get the same sourceColor. For example, NETWORK_ERROR gives code 1004, with
     * #BF360C on its error, source and solution.
     */
    fun toError(): ServerErrorMessage = ServerErrorMessage(
        code = code,
        error = MessageErrorSource(errorArabic, errorEnglish, sourceColor),
        source = MessageErrorSource(sourceArabic, sourceEnglish, sourceColor),
        solution = MessageErrorSource(solutionArabic, solutionEnglish, sourceColor)
    )
}
