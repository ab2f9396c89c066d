/*
 * Formats a money string by rounding half up to two places and then stripping zeros: " 9.995"
 * shows as "10". A null input gives "", and a non-number such as "abc" comes back as given.
 */
package com.lannezo.tpgszh.utils

import java.math.BigDecimal
import java.math.RoundingMode

object StringUtil {
    // a money text without trailing zeros: "30.00" -> "30", "9.90" -> "9.9"
    fun ifMoney(money: String?): String = try {
        BigDecimal(money!!.trim()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    } catch (e: Exception) {
        money ?: ""
    }
}
