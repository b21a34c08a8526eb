/*
 * Describes one order line: product, unit price, quantity, line total and optional image.
 */
package ir.zennerex.jewellery.network

data class OrderItem(
    val productId: Long,
    val title: String,
    val unitPrice: Double,
    val quantity: Int,
    val totalPrice: Double,
    val image: String? = null
)
