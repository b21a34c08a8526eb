/*
 * Carries one reply's text and date, a fromSupport flag, and an optional sender name.
 */
package ir.zennerex.jewellery.network

data class TicketReply(
    val description: String,
    val datePersian: String,
    val fromSupport: Boolean,
    val senderName: String? = null
)
