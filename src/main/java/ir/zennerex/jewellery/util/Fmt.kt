package ir.zennerex.jewellery.util

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Persian number, price and weight formats shown across the screens. */
object Fmt {
    private const val TOMAN = "تومان"
    private const val CALL_PRICE = "تماس بگیرید"

    /** ASCII digits become Persian digits; everything else stays. */
    fun toFa(s: String): String = s.map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")

    /** Thousands grouped, in Persian digits. */
    fun number(n: Int): String = toFa(format("#,##0", n))

    fun price(v: Double?): String = if (v == null) CALL_PRICE else "${priceShort(v)} $TOMAN"

    fun priceShort(v: Double?): String = if (v == null) CALL_PRICE else toFa(format("#,##0", v))

    fun weight(v: Double?): String = if (v == null) "—" else toFa("${format("0.##", v)} گرم")

    private fun format(pattern: String, v: Number) = DecimalFormat(pattern, DecimalFormatSymbols(Locale.US)).format(v)
}
