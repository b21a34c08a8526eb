package ir.zennerex.jewellery.network

// --- Wishlist ---

data class WishlistToggle(
    val added: Boolean = false
)
