/*
 * Carries the full view of one order, nesting its items, invoices, processes and optional shipping
 * address.
 */
package ir.zennerex.jewellery.network

/**
 * Price, paid and remaining amounts are nullable, while the nested lists default to empty.
 */
data class OrderDetail(
    val orderId: Int,
    val orderDatePersian: String,
    val title: String,
    val note: String? = null,
    val status: String,
    val statusTitle: String,
    val price: Double? = null,
    val paidAmount: Double? = null,
    val remainingAmount: Double? = null,
    val expectedCompletionDatePersian: String? = null,
    val items: List<OrderItem> = emptyList(),
    val invoices: List<Invoice> = emptyList(),
    val processes: List<OrderProcess> = emptyList(),
    val shippingAddress: Address? = null
)
