/*
 * Pairs a ticket title with its description; both are required, non-null strings.
 */
package ir.zennerex.jewellery.network

data class TicketRequest(
    val title: String,
    val description: String
)
