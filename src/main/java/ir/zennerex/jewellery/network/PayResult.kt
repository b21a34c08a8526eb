package ir.zennerex.jewellery.network

/**
 * Links an order id to a transaction id and a Double amount.
 */
data class PayResult(
    val orderId: Int,
    val transactionId: String,
    val amount: Double,
)
