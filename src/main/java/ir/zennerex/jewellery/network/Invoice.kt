/*
 * Holds one invoice: its amounts, optional Persian dates, status title, paid flag and payments.
 */
package ir.zennerex.jewellery.network

/**
 * Payments left out default to an empty list.
 */
data class Invoice(
    val invoiceId: Int,
    val invoiceNumber: String,
    val amount: Double,
    val tax: Double,
    val totalAmount: Double,
    val issueDatePersian: String? = null,
    val dueDatePersian: String? = null,
    val statusTitle: String,
    val paid: Boolean,
    val payments: List<Payment> = emptyList()
)
