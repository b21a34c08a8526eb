/*
 * Checkout payload holding the cart items, a shipping address id and an optional note.
 */
package ir.zennerex.jewellery.network

data class CheckoutRequest(
    val items: List<CartItemRequest>,
    val shippingAddressId: Int,
    val note: String? = null
)
