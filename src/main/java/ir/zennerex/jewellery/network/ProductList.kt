package ir.zennerex.jewellery.network

// ── Product list response ──────────────────────────────────────────────────

data class ProductList(
    val items      : List<ProductCard> = emptyList(),
    val page       : Int = 1,
    val pageSize   : Int = 20,
    val totalItems : Int = 0,
    val totalPages : Int = 0,
)
