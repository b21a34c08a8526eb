package ir.zennerex.jewellery.network

/** آیتم فهرست سفارش‌ها */
data class OrderListItem(
    val orderId: Int,
    val orderDate: String = "",
    val orderDatePersian: String = "",
    val title: String,
    val status: String,
    val statusTitle: String,
    val price: Double? = null,
    val paidAmount: Double? = null,
    val itemCount: Int = 0,
    val firstItemTitle: String? = null,
    val hasPendingInvoice: Boolean = false,
    val pendingInvoiceId: Int? = null,
    val pendingInvoiceNumber: String? = null,
)
