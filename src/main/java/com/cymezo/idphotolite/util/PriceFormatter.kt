/*
 * Turns a price in fen into a yuan string, either with one fixed decimal or with trailing zeros
 * dropped.
 */
package com.cymezo.idphotolite.util

import java.math.BigDecimal
import java.text.DecimalFormat

object PriceFormatter {

    /**
     * Fen to yuan: 1990 gives "19.9" either way; 2000 gives "20.0" (ascii) or "20".
     */
    fun format(priceFen: Long, ascii: Boolean = true): String {
        return if (ascii) {
            val format = DecimalFormat("######0.0")
            format.format(priceFen / 100.0)
        } else {
            if (priceFen == 0.toLong()) {
                "0"
            } else {
                // Two places, then the trailing zeros go: 1905 gives 19.05 and 1900 gives 19.
                BigDecimal.valueOf(priceFen).divide(BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString()
            }
        }
    }
}
