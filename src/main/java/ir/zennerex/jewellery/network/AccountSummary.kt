/*
 * Order and unpaid invoice counts plus unpaid total, zero by default.
 */
package ir.zennerex.jewellery.network

data class AccountSummary(
    val totalOrders: Int = 0,
    val activeOrders: Int = 0,
    val unpaidInvoices: Int = 0,
    val unpaidAmount: Double = 0.0
)
