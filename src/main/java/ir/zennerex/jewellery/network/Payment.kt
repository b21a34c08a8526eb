package ir.zennerex.jewellery.network

/**
 * One payment with a Persian date, titles, a success flag and a nullable transaction id.
 */
data class Payment(
    val amount: Double,
    val datePersian: String,
    val methodTitle: String,
    val statusTitle: String,
    val success: Boolean,
    val transactionId: String? = null,
)
