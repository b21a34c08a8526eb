/*
 * Holds one page of order summaries; the defaults give page one with zero pages and zero items.
 */
package ir.zennerex.jewellery.network

data class OrderList(
    val items: List<OrderListItem> = emptyList(),
    val page: Int = 1,
    val totalPages: Int = 0,
    val totalItems: Int = 0
)
