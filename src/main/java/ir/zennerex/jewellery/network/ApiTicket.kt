/*
 * Ticket summary returned by the ticket list and create calls; replyCount defaults to zero.
 */
package ir.zennerex.jewellery.network

data class ApiTicket(
    val id: Int,
    val title: String,
    val description: String,
    val status: String,
    val statusTitle: String,
    val datePersian: String,
    val replyCount: Int = 0,
)
