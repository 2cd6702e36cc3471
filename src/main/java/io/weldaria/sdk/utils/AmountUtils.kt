package io.weldaria.sdk.utils

/**
 * Converts the Western digits of a String to Arabic-Indic digits; other characters are kept.
 */
fun String.formatNumberToArabic(): String {
    val builder = StringBuilder()
    for (char in this) {
        val arabicChar =
            when (char) {
                '0' -> "٠"
                '1' -> "١"
                '2' -> "٢"
                '3' -> "٣"
                '4' -> "٤"
                '5' -> "٥"
                '6' -> "٦"
                '7' -> "٧"
                '8' -> "٨"
                '9' -> "٩"
                else -> {
                    // Non-digit characters are copied unchanged, and continue skips the append
                    // below so they aren't added twice: "12.5" becomes "١٢.٥". An empty string
                    // returns empty.
                    builder.append(char)
                    continue
                }
            }
        builder.append(arabicChar)
    }
    return builder.toString()
}
