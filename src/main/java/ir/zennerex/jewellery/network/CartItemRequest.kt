package ir.zennerex.jewellery.network

/** آیتم سبد — فقط شناسه محصول و تعداد */
data class CartItemRequest(
    val productId: Long,
    val quantity: Int = 1
)
