/*
 * One cart preview line with unit price, quantity, line total, stock and an optional error.
 */
package ir.zennerex.jewellery.network

data class CartPreviewItem(
    val productId: Long,
    val title: String,
    val image: String? = null,
    val unitPrice: Double = 0.0,
    val quantity: Int = 1,
    val lineTotal: Double = 0.0,
    val stock: Int = 0,
    val error: String? = null
)
