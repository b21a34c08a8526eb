/*
 * Checkout result with the created order and invoice ids, the invoice number and the total.
 */
package ir.zennerex.jewellery.network

data class CheckoutResult(
    val orderId: Int,
    val invoiceId: Int,
    val invoiceNumber: String,
    val total: Double
)
