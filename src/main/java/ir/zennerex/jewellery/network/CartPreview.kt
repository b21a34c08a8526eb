package ir.zennerex.jewellery.network

/** پیش‌نمایش سبد — آیتم‌ها، جمع کل و وضعیت اعتبار */
data class CartPreview(
    val items: List<CartPreviewItem> = emptyList(),
    val total: Double = 0.0,
    val valid: Boolean = false
)
